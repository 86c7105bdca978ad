package ch.bradavel.anruf

import android.content.Context
import android.os.Build
import android.os.Bundle
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

/**
 * Expo-Modul `BradavelAnruf`: Klingeln, Vollbild, Anruf-Dienst, Audio-Wege und
 * Netz für die JS-Seite.
 */
class BradavelAnrufModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("BradavelAnruf")

        // ----- Ereignisse Android → RN -----
        Events("anrufEingang", "anrufAktion", "audioWege", "netzWechsel")

        // Registers this module so the static senden can reach it.
        OnCreate { instanz = this@BradavelAnrufModule }
        OnDestroy {
            // Clear only if this module is still the registered one, so a newer instance created
            // before this one is destroyed stays reachable.
            if (instanz === this@BradavelAnrufModule) instanz = null
            // Netz-Beobachtung beim Abbau abmelden; Fehler werden ignoriert.
            try { Netz.beobachten(ctx, false) } catch (e: Exception) {}
        }

        // ----- Funktionen RN → Android -----

        /** Immer true: das Modul ist vorhanden. */
        Function("verfuegbar") {
            true
        }

        /** Klingeln für [kennung] stoppen. */
        Function("klingelnStoppen") { kennung: String ->
            Klingeln.stoppen(ctx, kennung)
        }

        /** Kennung des gerade klingelnden Anrufs,
         *  oder "" wenn keiner klingelt. */
        Function("klingelt") {
            // Never null: JS gets an empty string when nothing rings.
            Klingeln.aktuell?.kennung ?: ""
        }

        /** Ob das Anruf-Vollbild erlaubt ist. */
        Function("vollbildErlaubt") {
            Klingeln.vollbildErlaubt(ctx)
        }

        /** Vollbild-Einstellungen öffnen. */
        Function("vollbildEinstellungen") {
            Klingeln.vollbildEinstellungen(ctx)
        }

        /** Anruf-Dienst starten. */
        Function("dienstStarten") { name: String, video: Boolean, kamera: Boolean ->
            AnrufDienst.starten(ctx, name, video, kamera)
        }

        /** Anruf-Dienst stoppen. */
        Function("dienstStoppen") {
            AnrufDienst.stoppen(ctx)
        }

        /** Nähe-Modus des Anruf-Dienstes an/aus. */
        Function("naehe") { aktiv: Boolean ->
            AnrufDienst.naehe(ctx, aktiv)
        }

        /**
         * Aktuelle Activity (sonst die gemerkte Haupt-Activity) über dem
         * Sperrbildschirm zeigen bzw. das zurücknehmen; ohne Activity no-op.
         */
        Function("ueberSperrbildschirm") { an: Boolean ->
            val a = appContext.currentActivity ?: hauptAktivitaet?.get()
            if (a != null) ueberSperre(a, an)
        }

        /** Audio-Modus für Anrufe an/aus. */
        Function("audioModus") { anruf: Boolean ->
            AudioWeg.modus(ctx, anruf)
        }

        /** Zum gewählten Audio-Weg schalten. */
        Function("audioWeg") { art: String -> AudioWeg.setzen(ctx, art) }

        /** Alle vorhandenen Audio-Wege als Map-Liste. */
        Function("audioWege") { AudioWeg.alsMap(AudioWeg.liste(ctx)) }

        /** Aktuelle Netzart. */
        Function("netz") { Netz.art(ctx) }

        /** Netzwechsel-Beobachtung an/aus. */
        Function("netzBeobachten") { an: Boolean ->
            Netz.beobachten(ctx, an)
        }
    }

    /**
     * Throws ReactContextLost once React's context is gone, so any function below that reads ctx
     * fails instead of acting on a stale context.
     */
    private val ctx: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    companion object {
        /** Die aktive Instanz, solange das Modul lebt. */
        @Volatile var instanz: BradavelAnrufModule? = null

        /** Haupt-Activity als Ersatz, wenn appContext keine aktuelle Activity kennt. */
        @Volatile var hauptAktivitaet: WeakReference<android.app.Activity>? = null

        /** Event ans JS senden, falls eine Instanz lebt; false bei Fehler. */
        fun senden(name: String, daten: Bundle): Boolean {
            // Without a live instance the event is dropped and not queued; the caller sees false.
            val m = instanz ?: return false
            return try {
                // A failing send also yields false rather than throwing into the caller.
                m.sendEvent(name, daten)
                true
            } catch (e: Exception) {
                false
            }
        }

        /** Map-Variante von [senden]. */
        fun senden(name: String, daten: Map<String, Any?>): Boolean {
            val m = instanz ?: return false
            return try {
                m.sendEvent(name, daten)
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Über-Sperre:
         *   - API 27+ : Activity-Setter (über Sperrbildschirm zeigen, Bildschirm einschalten).
         *   - darunter: die entsprechenden Fenster-Flags setzen bzw. entfernen.
         */
        fun ueberSperre(a: android.app.Activity, an: Boolean) {
            // Window flags and these setters must be changed on the UI thread, so this returns
            // before the change is applied.
            a.runOnUiThread {
                // O_MR1 is API 27, from which the Activity setters replace the window flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    a.setShowWhenLocked(an)
                    a.setTurnScreenOn(an)
                } else if (an) {
                    // Both flags are added together and cleared together below, so the two effects
                    // never diverge on older APIs.
                    a.window.addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                } else {
                    a.window.clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                }
            }
        }
    }
}
