package ch.bradavel.anruf

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * Empfängt Anruf-Pushs: ein Anruf lässt klingeln, ein beendeter Anruf stoppt
 * das Klingeln und meldet das Ende an die App. Alle übrigen Pushs gehen an den
 * Expo-Dienst.
 */
class AnrufFcmDienst : ExpoFirebaseMessagingService() {
  companion object {
    const val TAG = "BradavelAnruf"
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // A push that throws while being read is treated like a non-call push and goes to the Expo
    // service.
    val daten = try {
      AnrufDaten.aus(remoteMessage.data)
    } catch (e: Exception) {
      Log.w(TAG, "Anruf-Push unlesbar", e)
      null
    }

    if (daten == null) {
      // Kein Anruf-Push → an den Expo-Dienst weiterreichen,
      // sonst fallen sonstige data-only-Pushs unter den Tisch.
      super.onMessageReceived(remoteMessage)
      return
    }

    // Errors while ringing or stopping are only logged. A call push is never passed on to `super`.
    try {
      when (daten.art) {
        "anruf" -> Klingeln.zeigen(applicationContext, daten)
        "anruf_beendet" -> {
          // Ringing is stopped before the app hears of the end.
          Klingeln.stoppen(applicationContext, daten.kennung)
          // Die App über das Ende des Anrufs benachrichtigen.
          val ereignis = daten.alsEreignis()
          ereignis.putString("aktion", "beendet")
          BradavelAnrufModule.senden("anrufAktion", ereignis)
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "Anruf-Push: ${daten.art} fehlgeschlagen", e)
    }
  }
}
