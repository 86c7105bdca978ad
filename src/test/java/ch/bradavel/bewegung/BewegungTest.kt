/*
 * Tests starting, reading and stopping activity recognition through the BradavelBewegung module.
 * Without the permission, starten rejects with BEWEGUNG_ERLAUBNIS. With it, a reported result
 * stores the most probable activity. After stoppen, later reports no longer change what letzte
 * returns.
 */
package ch.bradavel.bewegung

import android.Manifest
import ch.bradavel.AppTestBasis
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BewegungTest : AppTestBasis() {

  private fun bewegung(funktion: String, vararg argumente: Any?) = js("BradavelBewegung", funktion, *argumente)

  private fun erkannt(zeit: Long) = ActivityRecognition.report(app, ActivityRecognitionResult(
    listOf(DetectedActivity(DetectedActivity.STILL, 20), DetectedActivity(DetectedActivity.WALKING, 75)), zeit))

  @Test
  fun aktivitaetserkennung() {
    oeffnen()
    shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    assertEquals("BEWEGUNG_ERLAUBNIS", (bewegung("starten", 1500.0) as Promise).code)

    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    // The promises from starten and stoppen are settled only once the main looper has idled.
    val start = bewegung("starten", 1500.0) as Promise
    leerlauf()
    assertEquals(true, start.value)
    erkannt(1234L)
    leerlauf()
    assertEquals(mapOf("art" to "gehen", "sicherheit" to 75, "zeit" to 1234L), bewegung("letzte"))

    val stopp = bewegung("stoppen") as Promise
    leerlauf()
    assertEquals(true, stopp.value)
    erkannt(5678L)
    leerlauf()
    assertEquals(1234L, (bewegung("letzte") as Map<*, *>)["zeit"])
  }
}
