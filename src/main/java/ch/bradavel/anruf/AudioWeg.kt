/*
 * Maps Android audio devices to four route names (hoerer, lautsprecher, kopfhoerer, bluetooth) and
 * lets the app read and switch the call's audio route. From Android 12 (S) on it uses the
 * communication-device API; earlier versions use the speakerphone and Bluetooth SCO flags. liste
 * builds the snapshot of available and active routes, which both setzen and the device callback
 * reuse. modus(true) starts watching for device changes and modus(false) stops it, so at most one
 * callback is registered at a time.
 */
package ch.bradavel.anruf

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Die Audio-Wege für Anrufe: Hörer, Kopfhörer, Bluetooth, Lautsprecher.
 */
object AudioWeg {
  /**
   * The one registered device callback, or null; beobachten replaces it so that calls never stack
   * callbacks.
   */
  private var rueckruf: AudioDeviceCallback? = null

  private fun am(ctx: Context): AudioManager =
    ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * Device types not listed here give null and are skipped by callers, so an unlisted output never
   * shows up as a route.
   */
  private fun art(typ: Int): String? = when {
    typ == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "hoerer"
    typ == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "lautsprecher"
    typ == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
      typ == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
      typ == AudioDeviceInfo.TYPE_USB_HEADSET -> "kopfhoerer"
    typ == AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      typ == AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
    else -> null
  }

  /** Was vorhanden ist, und welcher Weg gerade aktiv ist. */
  fun liste(ctx: Context): Bundle {
    val am = am(ctx)
    val verfuegbar = mutableSetOf<String>()
    val aktiv: String

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      am.availableCommunicationDevices.forEach { art(it.type)?.let(verfuegbar::add) }
      val komm = am.communicationDevice
      // If no communication device is set, or its type has no route name, the active route falls
      // back to the speakerphone flag, otherwise hoerer.
      aktiv = (komm?.let { art(it.type) })
        ?: if (am.isSpeakerphoneOn) "lautsprecher" else "hoerer"
    } else {
      // Vor Android 12: Hörer und Lautsprecher gelten immer als vorhanden.
      verfuegbar.add("hoerer")
      verfuegbar.add("lautsprecher")
      am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach { art(it.type)?.let(verfuegbar::add) }
      // Order sets priority: speakerphone beats Bluetooth SCO, which beats a wired headset; with a
      // headset plugged in and the speaker on, the result is lautsprecher.
      aktiv = when {
        am.isSpeakerphoneOn -> "lautsprecher"
        am.isBluetoothScoOn -> "bluetooth"
        "kopfhoerer" in verfuegbar -> "kopfhoerer"
        else -> "hoerer"
      }
    }

    return Bundle().apply {
      putStringArrayList("verfuegbar", ArrayList(verfuegbar))
      putString("aktiv", aktiv)
    }
  }

  /**
   * A missing list becomes empty and a missing active route becomes an empty string.
   */
  fun alsMap(b: Bundle): Map<String, Any> = mapOf(
    "verfuegbar" to (b.getStringArrayList("verfuegbar") ?: arrayListOf<String>()),
    "aktiv" to (b.getString("aktiv") ?: ""),
  )

  /** Den Gesprächsmodus ein- oder ausschalten. */
  fun modus(ctx: Context, an: Boolean) {
    val am = am(ctx)
    if (an) {
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      beobachten(ctx, true)
    } else {
      // Watching stops before the route is cleared and the mode goes back to MODE_NORMAL.
      beobachten(ctx, false)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.clearCommunicationDevice()
      } else {
        @Suppress("DEPRECATION") run {
          am.isSpeakerphoneOn = false
          if (am.isBluetoothScoOn) {
            am.isBluetoothScoOn = false
            am.stopBluetoothSco()
          }
        }
      }
      am.mode = AudioManager.MODE_NORMAL
    }
  }

  /**
   * Den Weg wählen. Gibt zurück, welcher Weg danach aktiv ist.
   */
  fun setzen(ctx: Context, weg: String): String {
    val am = am(ctx)
    // Erst in den Gesprächsmodus wechseln.
    if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
      am.mode = AudioManager.MODE_IN_COMMUNICATION
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // If the requested route is not available and is not hoerer, nothing changes, and the result
      // reports whichever route stays active.
      val ziel = am.availableCommunicationDevices.firstOrNull { art(it.type) == weg }
      if (ziel != null) am.setCommunicationDevice(ziel)
      else if (weg == "hoerer") am.clearCommunicationDevice()
    } else {
      @Suppress("DEPRECATION") run {
        if (weg == "lautsprecher") {
          if (am.isBluetoothScoOn) {
            am.isBluetoothScoOn = false
            am.stopBluetoothSco()
          }
          am.isSpeakerphoneOn = true
        } else if (weg == "bluetooth") {
          am.isSpeakerphoneOn = false
          am.startBluetoothSco()
          am.isBluetoothScoOn = true
        } else {
          am.isSpeakerphoneOn = false
          if (am.isBluetoothScoOn) {
            am.isBluetoothScoOn = false
            am.stopBluetoothSco()
          }
        }
      }
    }
    // The result is read back from the device state, so it can differ from the requested weg when
    // switching did not take effect.
    return liste(ctx).getString("aktiv") ?: weg
  }

  /**
   * Meldet hinzugekommene und entfernte Audio-Geräte als `audioWege`-Ereignis.
   */
  private fun beobachten(ctx: Context, an: Boolean) {
    val am = am(ctx)
    // Any earlier callback is unregistered first, so calling this twice with true leaves only one
    // registered.
    rueckruf?.let { am.unregisterAudioDeviceCallback(it) }
    rueckruf = null
    if (!an) return
    val app = ctx.applicationContext
    val cb = object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        // Both handlers send the full current snapshot rather than only the changed devices.
        BradavelAnrufModule.senden("audioWege", alsMap(liste(app)))
      }

      override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        BradavelAnrufModule.senden("audioWege", alsMap(liste(app)))
      }
    }
    rueckruf = cb
    am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
  }
}
