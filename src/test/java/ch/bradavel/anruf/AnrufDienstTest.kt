/*
 * Tests the decline path and the ongoing-call service. Declining from the ringing notification
 * must clear it and report abgelehnt to JS without the key. It must also post art, id and
 * schluessel to the server named by the manifest's API_URL, and the broadcast must finish whether
 * that server accepts the request, rejects it or cannot be reached. The service test starts
 * AnrufDienst from JS, then checks its foreground notification and what hang-up and task removal
 * do with and without a JS listener.
 */
package ch.bradavel.anruf

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import ch.bradavel.AppTestBasis
import ch.bradavel.server.AnrufServer
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AnrufDienstTest : AppTestBasis() {

  /** Points the manifest setting `API_URL` at [url]. */
  private fun api(url: String) {
    // This replaces all of the app's meta-data with a bundle that holds only API_URL.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
      Bundle().apply { putString("ch.bradavel.anruf.API_URL", url) }
  }

  /**
   * Only the key differs between calls. The server expectation below shows that these go out as a
   * group call with id g7.
   */
  private fun daten(schluessel: String) =
    AnrufDaten("anruf", "", "g7", false, "Gruppe", "", schluessel, 0L)

  @Test
  fun ablehnenMeldetDemServer() {
    AnrufServer().use { server ->
      api(server.url + "/")
      oeffnen()
      Klingeln.zeigen(app, daten("k7"))
      // The decline intent is taken from the call-style extras, as the system UI would take it.
      val ablehnen = benachrichtigungen.getNotification(Klingeln.ID).extras
        .getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!
      ablehnen.send()
      // Idling lets the receiver's main-thread work run before the notification and events are
      // checked.
      leerlauf()

      assertNull(benachrichtigungen.getNotification(Klingeln.ID))
      val aktion = ereignisse("anrufAktion").single()
      assertEquals("abgelehnt", aktion["aktion"])
      assertFalse("schluessel" in aktion)
      // The request to the server runs off the main thread, so the test polls with warten instead
      // of asserting at once.
      assertTrue(warten { server.ablehnungen.isNotEmpty() })
      assertEquals(mapOf("art" to "gruppenanruf", "id" to "g7", "schluessel" to "k7"), server.ablehnungen.single())
    }
  }

  /** Sends Decline as an ordered broadcast: its result arrives once the receiver has finished. */
  private fun abgelehntUndBeendet(d: AnrufDaten): Boolean {
    // The result receiver runs only after AnrufAktionEmpfaenger has finished, so beendet becoming
    // true within warten's 10 s shows that it finished.
    var beendet = false
    app.sendOrderedBroadcast(
      Intent(app, AnrufAktionEmpfaenger::class.java).setAction(AnrufAktionEmpfaenger.ABLEHNEN).putExtras(d.alsBundle()),
      null,
      object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { beendet = true }
      },
      null, 0, null, null)
    return warten { beendet }
  }

  @Test
  fun ablehnenBeendetDenBroadcastAuchOhneServer() {
    AnrufServer().use { server ->
      api(server.url)
      // An empty key and, below, a wrong path both leave ablehnungen empty, yet the broadcast
      // still finishes.
      assertTrue(abgelehntUndBeendet(daten("")))
      // Antwortet der Server mit einem Fehler, ist der Broadcast trotzdem beendet.
      api(server.url + "/falsch")
      assertTrue(abgelehntUndBeendet(daten("k")))
      assertTrue(server.ablehnungen.isEmpty())
    }
    // Nicht erreichbar: der Server ist zu.
    assertTrue(abgelehntUndBeendet(daten("k")))
  }

  @Test
  fun laufenderAnrufDienst() {
    oeffnen()
    assertEquals(true, anruf("dienstStarten", "Anna", true, true))
    // Robolectric records the start request without running the service, so the test builds
    // AnrufDienst itself from that intent.
    val start = shadowOf(app).nextStartedService
    assertEquals(AnrufDienst::class.java.name, start.component!!.className)
    val dienst = Robolectric.buildService(AnrufDienst::class.java, start).create().startCommand(0, 1).get()
    val meldung = shadowOf(dienst).lastForegroundNotification
    assertEquals(AnrufDienst.ID, shadowOf(dienst).lastForegroundNotificationId)
    assertEquals("Anna", meldung.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertTrue(AnrufDienst.laeuft)

    // Auflegen, während JS zuhört: das Ereignis geht an JS.
    val auflegen = meldung.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!
    auflegen.send()
    leerlauf()
    assertEquals("auflegen", ereignisse("anrufAktion").single()["aktion"])

    // Weggewischt: auflegen und stoppen.
    dienst.onTaskRemoved(null)
    // Removing the task sends a second anrufAktion, on top of the earlier hang-up.
    assertEquals(2, ereignisse("anrufAktion").size)
    assertTrue(shadowOf(dienst).isStoppedBySelf)

    anruf("dienstStoppen")
    assertEquals(AnrufDienst::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

    // Auflegen, wenn niemand zuhört: der Dienst wird gestoppt.
    AppContext.current!!.destroy()
    auflegen.send()
    leerlauf()
    assertNotNull(shadowOf(app).nextStoppedService)
  }
}
