package ch.bradavel.anruf

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Der Vordergrund-Dienst des laufenden Anrufs.
 *
 *   • Vordergrund-Dienst-Typ `phoneCall` (+ `microphone`, bei Kamera auch `camera`).
 *   • Die Meldung ist ein `CallStyle`-Telefon-Banner mit „Auflegen"-Knopf.
 *   • Der Knopf löst den Abbruch über `AnrufAktionEmpfaenger` aus; auch das
 *     Beenden der App per Wischen räumt auf.
 */
class AnrufDienst : Service() {
  companion object {
    const val KANAL = "bradavel_anruf_laeuft"
    const val ID = 5064025 // Benachrichtigungs-ID des laufenden Anrufs
    private const val TAG = "BradavelAnruf"

    /** Ob der Dienst gerade läuft. */
    @Volatile
    var laeuft: Boolean = false
      private set

    fun kanal(ctx: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
      // An existing channel is left as it is, so the user's changes to it are kept.
      if (nm.getNotificationChannel(KANAL) != null) return
      nm.createNotificationChannel(
        // LOW: kein Ton und kein Aufblitzen, das Banner steht still.
        NotificationChannel(KANAL, Texte.kanalLaeuft(), NotificationManager.IMPORTANCE_LOW).apply {
          setSound(null, null)
          setShowBadge(false)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
      )
    }

    /**
     * Startet den Dienst. Gibt `true` zurück, wenn der Start angenommen wurde.
     */
    fun starten(ctx: Context, name: String, video: Boolean, kamera: Boolean): Boolean {
      // `startForegroundService` can throw, e.g. when a start from the background is not allowed.
      // The caller then gets `false` instead of an exception.
      return try {
        ContextCompat.startForegroundService(
          ctx,
          Intent(ctx, AnrufDienst::class.java)
            .putExtra("name", name)
            .putExtra("video", video)
            .putExtra("kamera", kamera)
        )
        true
      } catch (e: Exception) {
        Log.e(TAG, "Anruf-Dienst: Start abgewiesen", e)
        false
      }
    }

    fun stoppen(ctx: Context) {
      // Calling `naehe` again in `onDestroy` does nothing, because the lock is already null.
      naehe(ctx, false)
      ctx.stopService(Intent(ctx, AnrufDienst::class.java))
    }

    // --- Nähe-Sperre: den Bildschirm am Ohr abschalten ----------------------
    //
    // Solange die Sperre gehalten wird, schaltet der Näherungssensor den
    // Bildschirm aus, wenn das Telefon ans Ohr genommen wird, und beim
    // Wegnehmen wieder an.
    private var naeheSperre: PowerManager.WakeLock? = null

    @Suppress("DEPRECATION")
    @Synchronized
    fun naehe(ctx: Context, an: Boolean) {
      val pm = ctx.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      if (an) {
        // An already held lock is kept, so repeated calls never create a second lock and lose the
        // first.
        if (naeheSperre?.isHeld == true) return
        // On devices without this wake-lock level there is no proximity lock, and the call runs
        // without it.
        if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
        // Timeout 4 * 60 * 60 * 1000 = 14,400,000 ms, so the lock frees itself after four hours.
        // Because it is not reference-counted, one release always frees it.
        naeheSperre = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "bradavel:anruf_naehe")
          .apply { setReferenceCounted(false); acquire(4 * 60 * 60 * 1000L) }
      } else {
        // With this flag the screen stays off until the sensor is clear, so hanging up at the ear
        // does not light the screen against the cheek.
        naeheSperre?.let { if (it.isHeld) it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) }
        naeheSperre = null
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing intent or an empty name falls back to "BRADAVEL".
    val name = intent?.getStringExtra("name")?.takeIf { it.isNotEmpty() } ?: "BRADAVEL"
    val video = intent?.getBooleanExtra("video", false) ?: false
    val kamera = intent?.getBooleanExtra("kamera", false) ?: false

    kanal(this)

    // Tippen holt die App nach vorn.
    val tippen = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    val tippAbsicht = tippen?.let {
      PendingIntent.getActivity(
        this, ID, it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
    // „Auflegen" geht an `AnrufAktionEmpfaenger`.
    val auflegen = PendingIntent.getBroadcast(
      this, ID + 1,
      Intent(this, AnrufAktionEmpfaenger::class.java).setAction(AnrufAktionEmpfaenger.AUFLEGEN),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // A function, so every attempt gets a new builder and the fallback never carries the CallStyle
    // of the failed build.
    fun bauer(): NotificationCompat.Builder =
      NotificationCompat.Builder(this, KANAL)
        .setSmallIcon(android.R.drawable.sym_call_outgoing)
        .setContentTitle(name)
        .setContentText(if (video) Texte.videoanruf() else Texte.laeuft())
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        .setUsesChronometer(true)
        .setWhen(System.currentTimeMillis())
        .setSilent(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setColor(0xFF1FBF6A.toInt())
        .apply { if (tippAbsicht != null) setContentIntent(tippAbsicht) }

    // `CallStyle` braucht eine `Person`; hier nur der Name.
    val person = Person.Builder().setName(name).setImportant(true).build()
    val meldung = try {
      bauer()
        .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, auflegen))
        .build()
    } catch (e: Exception) {
      // Rückfall ohne CallStyle: eigener Auflegen-Knopf.
      bauer().addAction(0, Texte.auflegen(), auflegen).build()
    }

    // Before Q the type is 0. The camera type is only requested from R on, and only when `kamera`
    // is set.
    val arten = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      var a = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        a = a or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (kamera) {
          a = a or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
      }
      a
    } else 0

    try {
      ServiceCompat.startForeground(this, ID, meldung, arten)
    } catch (e: Exception) {
      // Abgewiesen → noch einmal ohne den Kamera-Typ versuchen.
      Log.w(TAG, "Anruf-Dienst mit Typen $arten abgewiesen", e)
      try {
        val nachher = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // Only the camera bit is cleared, e.g. phoneCall|microphone|camera becomes
          // phoneCall|microphone. Before R there is no camera bit, so the same types are tried
          // again.
          arten and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA.inv()
        } else arten
        ServiceCompat.startForeground(this, ID, meldung, nachher)
      } catch (e2: Exception) {
        // Ohne Vordergrund-Dienst kann die App im Hintergrund taub werden:
        // laut melden und den Dienst beenden.
        Log.e(TAG, "Anruf-Dienst nicht startbar — im Hintergrund kann das Mikrofon verstummen", e2)
        // Without a foreground notification the service ends here, and `laeuft` stays false.
        stopSelf()
        return START_NOT_STICKY
      }
    }

    // `laeuft` is only set after `startForeground` succeeded.
    laeuft = true
    // The system does not restart the service after it is killed, so no call banner comes back
    // with an empty intent.
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Die App wurde aus den letzten Programmen gewischt: auflegen und aufräumen.
    val daten = Bundle().apply { putString("aktion", "auflegen") }
    // The app is told to hang up before the service stops.
    BradavelAnrufModule.senden("anrufAktion", daten)
    naehe(this, false)
    stopSelf()
  }

  override fun onDestroy() {
    laeuft = false
    naehe(this, false)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
