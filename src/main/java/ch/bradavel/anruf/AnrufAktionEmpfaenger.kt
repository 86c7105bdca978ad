package ch.bradavel.anruf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Empfängt die Aktionen Ablehnen und Auflegen aus den Benachrichtigungen.
 */
class AnrufAktionEmpfaenger : BroadcastReceiver() {

    companion object {
        const val ABLEHNEN = "ch.bradavel.anruf.ABLEHNEN"
        const val AUFLEGEN = "ch.bradavel.anruf.AUFLEGEN"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ABLEHNEN -> {
                // Broadcasts without usable call data are dropped and the ringing is left alone.
                val d = AnrufDaten.aus(intent) ?: return
                Klingeln.stoppen(context, d.kennung)
                // The event to the page leaves out the key; only the server request carries it.
                val ereignis = d.alsEreignis().apply { putString("aktion", "abgelehnt") }
                BradavelAnrufModule.senden("anrufAktion", ereignis)
                // `goAsync` hält den Empfänger am Leben, bis die Meldung an den Server erledigt ist.
                val anfrage = goAsync()
                // Uses the application context because the request outlives onReceive. finish is
                // then called from the worker thread.
                Ablehnen.senden(context.applicationContext, d) { anfrage.finish() }
            }
            AUFLEGEN -> {
                // Nimmt niemand das Ereignis entgegen, wird der Dienst direkt gestoppt.
                val ereignis = Bundle().apply { putString("aktion", "auflegen") }
                if (!BradavelAnrufModule.senden("anrufAktion", ereignis)) {
                    AnrufDienst.stoppen(context)
                }
            }
        }
    }
}
