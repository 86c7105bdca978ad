/*
 * Tests the module's device functions as JS calls them: availability, the proximity wake lock,
 * showing over the lock screen, audio routes, network type and network changes, and localized
 * texts. Two tests change global state, either Build.VERSION.SDK_INT or the default Locale. They
 * restore it in finally so that later tests see the usual values.
 */
package ch.bradavel.anruf

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import ch.bradavel.AppTestBasis
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

class ModulTest : AppTestBasis() {

  private val am get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /**
   * Builds a Robolectric audio device of the given type.
   */
  private fun geraet(typ: Int) = AudioDeviceInfoBuilder.newBuilder().setType(typ).build()

  /**
   * Builds network capabilities that hold only the given transports.
   */
  private fun netz(vararg transporte: Int) =
    ShadowNetworkCapabilities.newInstance().also { c -> transporte.forEach { shadowOf(c).addTransportType(it) } }

  @Test
  fun verfuegbar() {
    oeffnen()
    assertEquals(true, anruf("verfuegbar"))
  }

  @Test
  fun naeheSperre() {
    oeffnen()
    val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
    shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    anruf("naehe", true)
    val sperre = ShadowPowerManager.getLatestWakeLock()
    assertTrue(sperre.isHeld)
    // A second call with true keeps the same held lock instead of taking a new one.
    anruf("naehe", true)
    assertSame(sperre, ShadowPowerManager.getLatestWakeLock())
    anruf("naehe", false)
    assertFalse(sperre.isHeld)
  }

  @Test
  fun ueberSperrbildschirm() {
    val aktivitaet = shadowOf(oeffnen().get())
    anruf("ueberSperrbildschirm", true)
    assertTrue(aktivitaet.showWhenLocked && aktivitaet.turnScreenOn)
    anruf("ueberSperrbildschirm", false)
    assertFalse(aktivitaet.showWhenLocked || aktivitaet.turnScreenOn)
  }

  @Test
  fun audioWege() {
    oeffnen()
    val lautsprecher = geraet(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    shadowOf(am).setAvailableCommunicationDevices(
      listOf(geraet(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), lautsprecher, geraet(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)))

    // With audio mode on, the audio manager is put in MODE_IN_COMMUNICATION.
    anruf("audioModus", true)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    val wege = anruf("audioWege") as Map<*, *>
    // The earpiece, speaker and Bluetooth SCO devices map to hoerer, lautsprecher and bluetooth.
    // Before any choice, hoerer is the active one.
    assertEquals(setOf("hoerer", "lautsprecher", "bluetooth"), (wege["verfuegbar"] as List<*>).toSet())
    assertEquals("hoerer", wege["aktiv"])
    assertEquals("lautsprecher", anruf("audioWeg", "lautsprecher"))
    assertSame(lautsprecher, am.communicationDevice)

    val kopfhoerer = geraet(AudioDeviceInfo.TYPE_WIRED_HEADSET)
    // Adding a wired headset makes the module send an audioWege event once the looper idles.
    shadowOf(am).addAvailableCommunicationDevice(kopfhoerer, false)
    shadowOf(am).addOutputDevice(kopfhoerer, true)
    leerlauf()
    assertTrue("kopfhoerer" in ereignisse("audioWege").last()["verfuegbar"] as List<*>)

    anruf("audioModus", false)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
    // Turning audio mode off restores MODE_NORMAL and clears the chosen device.
    assertNull(am.communicationDevice)
  }

  @Test
  fun aktiverAudioWeg() {
    // Ab Android 12: ein Gerät ohne eigene Art lässt den Lautsprecher-Schalter entscheiden.
    am.setCommunicationDevice(geraet(AudioDeviceInfo.TYPE_HEARING_AID))
    @Suppress("DEPRECATION") am.isSpeakerphoneOn = true
    // A hearing aid has no route name of its own, so the speakerphone flag decides, and it is on.
    assertEquals("lautsprecher", AudioWeg.liste(app).getString("aktiv"))

    // Bis Android 11: Lautsprecher vor Bluetooth vor Kopfhörer vor Hörer.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      shadowOf(am).setOutputDevices(listOf(geraet(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)))
      @Suppress("DEPRECATION") am.isBluetoothScoOn = true
      // With speaker and SCO both on, the speaker wins. Turning each off in turn shows the next
      // route in the order.
      assertEquals("lautsprecher", AudioWeg.liste(app).getString("aktiv"))
      @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
      assertEquals("bluetooth", AudioWeg.liste(app).getString("aktiv"))
      @Suppress("DEPRECATION") am.isBluetoothScoOn = false
      assertEquals("kopfhoerer", AudioWeg.liste(app).getString("aktiv"))
      shadowOf(am).setOutputDevices(emptyList())
      assertEquals("hoerer", AudioWeg.liste(app).getString("aktiv"))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun netzUndNetzwechsel() {
    oeffnen()
    // Wi-Fi is reported as wlan, and a transport without a name of its own, here Bluetooth, as
    // andere.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, netz(NetworkCapabilities.TRANSPORT_WIFI))
    assertEquals("wlan", anruf("netz"))
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, netz(NetworkCapabilities.TRANSPORT_BLUETOOTH))
    assertEquals("andere", anruf("netz"))

    anruf("netzBeobachten", true)
    val rueckruf = shadowOf(cm).networkCallbacks.single()
    val a = ShadowNetwork.newInstance(1)
    // Reporting the same Wi-Fi twice on one network sends no event, because the first report is
    // only the starting state.
    rueckruf.onCapabilitiesChanged(a, netz(NetworkCapabilities.TRANSPORT_WIFI))
    rueckruf.onCapabilitiesChanged(a, netz(NetworkCapabilities.TRANSPORT_WIFI))
    assertTrue(ereignisse("netzWechsel").isEmpty())
    rueckruf.onCapabilitiesChanged(a, netz(NetworkCapabilities.TRANSPORT_CELLULAR))
    // Another network of the same type still sends an event, so two mobil events result.
    rueckruf.onCapabilitiesChanged(ShadowNetwork.newInstance(2), netz(NetworkCapabilities.TRANSPORT_CELLULAR))
    assertEquals(listOf("mobil", "mobil"), ereignisse("netzWechsel").map { it["netz"] })

    // Nach einem Neustart der Beobachtung ist die erste Meldung wieder nur der Ausgangszustand.
    anruf("netzBeobachten", false)
    assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    anruf("netzBeobachten", true)
    shadowOf(cm).networkCallbacks.single().onCapabilitiesChanged(a, netz(NetworkCapabilities.TRANSPORT_WIFI))
    // After the restart, the Wi-Fi report is the starting state again, so the count stays at 2.
    assertEquals(2, ereignisse("netzWechsel").size)
  }

  @Test
  fun texteNachSprache() {
    val vorher = Locale.getDefault()
    try {
      // Spanish has no texts of its own, and its result shows that it falls back to English.
      val texte = listOf("de-CH", "fr-FR", "it", "es").map { Locale.setDefault(Locale.forLanguageTag(it)); Texte.annehmen() }
      assertEquals(listOf("Annehmen", "Accepter", "Rispondi", "Accept"), texte)
    } finally {
      Locale.setDefault(vorher)
    }
  }
}
