/*
 * Tests the path from a push in AnrufFcmDienst to Klingeln. A call push must ring with the right
 * channel, title, text, decline, full-screen and answer intents, and must emit anrufEingang
 * without the key. Other pushes go on to Expo's FCM service, and anruf_beendet stops the ringing.
 * Only the answer intent that carries the right token lets the activity show over the lock screen.
 * anrufDatenRegeln pins how AnrufDaten.aus reads the raw data and the JSON body.
 */
package ch.bradavel.anruf

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.provider.Settings
import ch.bradavel.AppTestBasis
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class KlingelnTest : AppTestBasis() {

  /**
   * Each push builds a fresh service and hands it the message directly, without FCM.
   */
  private fun push(vararg daten: Pair<String, String>) = Robolectric.buildService(AnrufFcmDienst::class.java)
    .create().get().onMessageReceived(RemoteMessage.Builder("bradavel@fcm").setData(mapOf(*daten)).build())

  private fun klingelnd() = benachrichtigungen.getNotification(Klingeln.ID)

  /**
   * savedIntent is the Intent wrapped by the answer PendingIntent, with its token extra.
   */
  private fun annahme(n: Notification) =
    shadowOf(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)).savedIntent

  @Test
  fun anrufPushKlingeltUndMeldetDenAnruf() {
    oeffnen()
    push("art" to "anruf", "anruf_id" to "17", "titel" to "Anna", "schluessel" to "k1", "video" to "1")

    val kanal = nm.getNotificationChannel(Klingeln.KANAL)
    assertEquals(Texte.kanalKlingeln(), kanal.name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, kanal.importance)
    val n = klingelnd()
    assertEquals("Anna", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals(Texte.videoanruf(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java))
    assertNotNull(n.fullScreenIntent)
    // The answer link is built from the call id plus annehmen=1.
    assertEquals("bradavel:///anruf?id=17&annehmen=1", annahme(n).dataString)
    val eingang = ereignisse("anrufEingang").single()
    // Calls by anruf_id get the prefix e:, and group calls by gruppenanruf_id get g:, as shown
    // below.
    assertEquals("e:17", eingang["kennung"])
    assertFalse("schluessel" in eingang)

    // Gruppenanruf, die Felder im JSON-`body`.
    push("body" to """{"art":"anruf","gruppenanruf_id":"g5"}""")
    assertEquals(Texte.gruppenanruf(), klingelnd().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals("g:g5", anruf("klingelt"))
  }

  @Test
  fun anderePushsGehenAnExpo() {
    oeffnen()
    val vorher = ExpoFirebaseMessagingService.received.size
    // Three cases that do not ring: title and message in the raw data, a type other than anruf,
    // and a call without any id.
    push("art" to "anruf", "anruf_id" to "17", "title" to "Neu", "message" to "Hallo")
    push("art" to "chat", "anruf_id" to "17")
    push("art" to "anruf")
    assertEquals(vorher + 3, ExpoFirebaseMessagingService.received.size)
    assertNull(klingelnd())
    assertTrue(ereignisse("anrufEingang").isEmpty())
  }

  @Test
  fun beendetStopptDasKlingeln() {
    oeffnen()
    push("art" to "anruf", "anruf_id" to "3", "schluessel" to "k")
    push("art" to "anruf_beendet", "anruf_id" to "3")
    assertNull(klingelnd())
    assertEquals("", anruf("klingelt"))
    val aktion = ereignisse("anrufAktion").single()
    assertEquals("beendet", aktion["aktion"])
    assertFalse("schluessel" in aktion)
  }

  @Test
  fun annehmenZeigtDieAppUeberDemSperrbildschirm() {
    // The push comes before the app is opened, so the answer intent exists before any activity
    // does.
    push("art" to "anruf", "anruf_id" to "9", "schluessel" to "k")
    val annehmen = annahme(klingelnd())

    // Die App läuft schon: das Annehmen kommt als neuer Intent.
    val laufend = oeffnen()
    assertFalse(shadowOf(laufend.get()).showWhenLocked)
    // A wrong token must not bring the app over the lock screen.
    laufend.newIntent(Intent(annehmen).putExtra("bradavel_annahme", "falsch"))
    assertFalse(shadowOf(laufend.get()).showWhenLocked)
    laufend.newIntent(annehmen)
    assertTrue(shadowOf(laufend.get()).showWhenLocked)
    assertTrue(shadowOf(laufend.get()).turnScreenOn)

    // Die App startet mit dem Annehmen.
    assertTrue(shadowOf(oeffnen(annehmen).get()).showWhenLocked)
  }

  @Test
  fun klingelnStoppenAusJs() {
    oeffnen()
    push("art" to "anruf", "anruf_id" to "4")
    // Stopping a different kennung leaves the ringing call in place.
    anruf("klingelnStoppen", "e:5")
    assertEquals("e:4", anruf("klingelt"))
    anruf("klingelnStoppen", "e:4")
    assertEquals("", anruf("klingelt"))
    assertNull(klingelnd())
  }

  @Test
  fun vollbildErlaubnis() {
    oeffnen()
    // The result should be whatever the system reports on the SDK under test.
    assertEquals(nm.canUseFullScreenIntent(), anruf("vollbildErlaubt"))
    anruf("vollbildEinstellungen")
    val seite = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, seite.action)
    assertEquals("package:${app.packageName}", seite.dataString)
  }

  @Test
  fun anrufDatenRegeln() {
    // The body wins over the flat anruf_id, so the id is b and not a. The fraction of ts is
    // dropped, and an empty titel becomes BRADAVEL.
    val body = """{"art":"anruf","anruf_id":"b","video":true,"ts":"1700000000000.9"}"""
    val d = AnrufDaten.aus(mapOf("body" to body, "anruf_id" to "a", "titel" to ""))!!
    assertEquals("b", d.anrufId)
    assertTrue(d.video)
    assertEquals(1700000000000L, d.ts)
    assertEquals("BRADAVEL", d.titel)
    // A ts that cannot be read gives 0, and the value ja does not count as video.
    assertEquals(0L, AnrufDaten.aus(mapOf("art" to "anruf", "anruf_id" to "a", "ts" to "x"))!!.ts)
    assertFalse(AnrufDaten.aus(mapOf("art" to "anruf", "anruf_id" to "a", "video" to "ja"))!!.video)
    // title/message zählen nur in den rohen Daten, und nur bei `anruf`.
    assertNotNull(AnrufDaten.aus(mapOf("body" to """{"art":"anruf","anruf_id":"a","title":"t"}""")))
    assertNotNull(AnrufDaten.aus(mapOf("art" to "anruf_beendet", "anruf_id" to "a", "title" to "t")))
    // A message in the raw data of a call makes aus return null, so the push is not taken as a
    // call.
    assertNull(AnrufDaten.aus(mapOf("art" to "anruf", "anruf_id" to "a", "message" to "m")))
    // Without a call id or group id, and with a body that is not valid JSON, aus gives null.
    assertNull(AnrufDaten.aus(mapOf("art" to "anruf", "titel" to "ohne Ids")))
    assertNull(AnrufDaten.aus(mapOf("body" to "{kaputt", "anruf_id" to "a")))
  }
}
