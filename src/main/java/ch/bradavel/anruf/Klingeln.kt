/*
 * Posts and clears the one ringing notification for an incoming call. It keeps that call and its
 * answer token in two volatile fields that other code reads. zeigen creates the channel on first
 * use and builds three intents: one that opens the app, one that answers by opening the call's
 * link with a fresh token, and a decline broadcast that carries the call's extras. It then records
 * the call, posts the notification and emits anrufEingang. stoppen clears all of this, but only
 * when the given kennung is the ringing call's.
 */
package ch.bradavel.anruf

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import java.util.UUID

/**
 * Die System-Klingel für eingehende Anrufe: ein `CallStyle`-Banner mit
 * „Annehmen" und „Ablehnen" und dem Vollbild für den Sperrbildschirm.
 */
object Klingeln {
  const val KANAL = "bradavel_anruf_klingeln"
  /**
   * Because the ID is fixed, only one call rings at a time, and a second zeigen replaces the first
   * notification. ID + 1 and ID + 2 are the request codes of the answer and decline intents.
   */
  const val ID = 5064024 // Benachrichtigungs-ID des klingelnden Anrufs

  /** Der gerade klingelnde Anruf, sonst null. */
  @Volatile
  var aktuell: AnrufDaten? = null
    private set

  /**
   * Zeichen, das nur „Annehmen" aus unserer Meldung trägt; so zeigt nur dieses
   * Öffnen die App über dem Sperrbildschirm.
   */
  @Volatile
  var annahmeZeichen: String? = null
    private set

  private fun nm(ctx: Context): NotificationManager = ctx.getSystemService(NotificationManager::class.java)!!

  private fun kanal(ctx: Context) {
    // Channels exist only from Android 8 (O). Below that, the notification's own priority applies.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = nm(ctx)
    // An existing channel is left as it is, so the user's changes to it are kept.
    if (nm.getNotificationChannel(KANAL) != null) return
    nm.createNotificationChannel(
      NotificationChannel(KANAL, Texte.kanalKlingeln(), NotificationManager.IMPORTANCE_HIGH).apply {
        setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
        )
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
    )
  }

  /** Lässt für [daten] klingeln und meldet den Anruf als `anrufEingang` an die App. */
  fun zeigen(ctx: Context, daten: AnrufDaten) {
    kanal(ctx)
    // A new token is made for each call, so an answer intent left over from an earlier ring no
    // longer matches annahmeZeichen.
    val zeichen = UUID.randomUUID().toString()
    // FLAG_UPDATE_CURRENT puts the newest call's extras into an existing intent that has the same
    // request code. FLAG_IMMUTABLE keeps the system from changing them.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    // Tippen und Vollbild öffnen nur die App; angenommen ist damit nichts.
    val oeffnen = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
      ?.let { PendingIntent.getActivity(ctx, ID, it, flags) }
    val annehmen = PendingIntent.getActivity(
      ctx, ID + 1,
      Intent(Intent.ACTION_VIEW, Uri.parse(daten.ziel)).setPackage(ctx.packageName)
        .putExtra("bradavel_annahme", zeichen),
      flags
    )
    // The receiver reads the call back from these extras and needs the key for the server.
    val ablehnen = PendingIntent.getBroadcast(
      ctx, ID + 2,
      Intent(ctx, AnrufAktionEmpfaenger::class.java).setAction(AnrufAktionEmpfaenger.ABLEHNEN)
        .putExtras(daten.alsBundle()),
      flags
    )

    // Example: with no text and both gruppe and video true, this gives the group-call text,
    // because gruppe is checked first.
    val text = daten.text.ifEmpty {
      when {
        daten.gruppe -> Texte.gruppenanruf()
        daten.video -> Texte.videoanruf()
        else -> Texte.sprachanruf()
      }
    }
    val person = Person.Builder().setName(daten.titel).setImportant(true).build()
    val meldung = NotificationCompat.Builder(ctx, KANAL)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle(daten.titel)
      .setContentText(text)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(oeffnen)
      .setFullScreenIntent(oeffnen, true)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, ablehnen, annehmen))
      .build()

    // The state is set before notifying and emitting, so anything that reads aktuell while
    // anrufEingang is handled already sees this call.
    aktuell = daten
    annahmeZeichen = zeichen
    nm(ctx).notify(ID, meldung)
    BradavelAnrufModule.senden("anrufEingang", daten.alsEreignis())
  }

  /** Stoppt das Klingeln, wenn [kennung] der klingelnde Anruf ist. */
  fun stoppen(ctx: Context, kennung: String) {
    // This also returns when nothing rings, since null never equals a String. For example, with
    // e:4 ringing, stoppen with e:5 changes nothing.
    if (aktuell?.kennung != kennung) return
    nm(ctx).cancel(ID)
    aktuell = null
    annahmeZeichen = null
  }

  /** Ob Anrufe im Vollbild erscheinen dürfen (ab Android 14 eine eigene Erlaubnis). */
  fun vollbildErlaubt(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm(ctx).canUseFullScreenIntent()

  /** Öffnet ab Android 14 die System-Seite dieser Erlaubnis; davor gibt es keine. */
  fun vollbildEinstellungen(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    ctx.startActivity(
      Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${ctx.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }
}
