package ch.bradavel.anruf

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle

/**
 * Native Netzwerkerkennung (Android).
 *
 * Beobachtet den Netztyp über ConnectivityManager und meldet Änderungen an JS.
 *
 * Art:
 * - "wlan":   WLAN oder Ethernet aktiv
 * - "mobil":  Mobilfunk aktiv
 * - "andere": anderer Transport
 * - "keins":  kein Netz
 */
object Netz {
  private var rueckruf: ConnectivityManager.NetworkCallback? = null

  /**
   * Holds the key of the last reported state, as "kind:network". Empty means nothing has been seen
   * since observation started.
   */
  @Volatile private var letztes: String = ""

  private fun cm(ctx: Context): ConnectivityManager =
      ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /**
   * Wi-Fi is checked before cellular, so a network with both transports counts as "wlan". Null
   * capabilities mean there is no active network.
   */
  private fun art(c: NetworkCapabilities?): String = when {
    c == null -> "keins"
    c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wlan"
    c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobil"
    else -> "andere"
  }

  /** Aktueller Netztyp (synchron). */
  fun art(ctx: Context): String {
    val m = cm(ctx)
    val c = m.activeNetwork?.let { m.getNetworkCapabilities(it) }
    return art(c)
  }

  /** Beobachtung starten/stoppen. Meldet Änderungen als "netzWechsel". */
  fun beobachten(ctx: Context, an: Boolean) {
    val m = cm(ctx)
    // Any earlier callback is removed first, so repeated calls never stack callbacks. Errors from
    // removing are ignored.
    rueckruf?.let {
      try { m.unregisterNetworkCallback(it) } catch (_: Exception) {}
    }
    rueckruf = null
    if (!an) return

    // Cleared so that the first callback after a restart only sets the baseline.
    letztes = ""
    val cb = object : ConnectivityManager.NetworkCallback() {
      override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
          melden(art(caps), network)

      // The lost network may not be the default any more, so the kind is read fresh. The network
      // part of the key is left empty.
      override fun onLost(network: Network) = melden(art(ctx), null)
    }
    rueckruf = cb
    try {
      m.registerDefaultNetworkCallback(cb)
    } catch (_: Exception) {
      // If registration throws, observation stays off and no callback is kept.
      rueckruf = null
    }
  }

  internal fun melden(neu: String, netz: Network?) {
    // Nur echte Wechsel (Art oder Netz) melden.
    val schluessel = "$neu:${netz ?: ""}"
    if (schluessel == letztes) return
    val war = letztes.isEmpty()
    letztes = schluessel
    if (war) return  // erste Meldung = Ausgangszustand beim Start
    val b = Bundle()
    b.putString("netz", neu)
    BradavelAnrufModule.senden("netzWechsel", b)
  }
}
