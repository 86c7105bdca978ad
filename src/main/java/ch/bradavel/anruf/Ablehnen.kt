/*
 * Reports a declined call to the server over an HTTP POST on a background thread. `api` reads the
 * server's base URL from the app's manifest meta-data and falls back to a fixed default. `senden`
 * builds a JSON body from `AnrufDaten` and posts it to that base URL plus "/anruf-push/ablehnen".
 * The `fertig` callback runs once the attempt is over, whether it succeeded, failed or was skipped
 * because there was no key.
 */
package ch.bradavel.anruf

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Meldet dem Server, dass ein Anruf abgelehnt wurde.
 */
object Ablehnen {
    private const val TAG = "BradavelAnruf"
    private const val API_META = "ch.bradavel.anruf.API_URL"

    fun api(ctx: Context): String = try {
        // The `ApplicationInfoFlags` overload exists from API 33 on; older versions use the
        // deprecated overload that takes int flags.
        val ai = if (Build.VERSION.SDK_INT >= 33) {
            ctx.packageManager.getApplicationInfo(
                ctx.packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        }
        (ai.metaData?.getString(API_META) ?: "https://app.example").trimEnd('/')
    } catch (e: Exception) {
        "https://app.example"
    }

    /**
     * Meldet **im Hintergrund**; kehrt **sofort** zurück und ruft [fertig] auf,
     * sobald die Meldung beim Server angekommen ist (oder nicht ankommen kann).
     *
     * Ohne Schlüssel gibt es **keine** Meldung.
     */
    fun senden(ctx: Context, d: AnrufDaten, fertig: (() -> Unit)?) {
        // Without a key no request is sent, but `fertig` is still called so a waiting caller, such
        // as a `goAsync` request, is released.
        if (d.schluessel.isEmpty()) {
            Log.w(TAG, "Ablehnen ohne Schluessel — der Server erfaehrt es erst beim Oeffnen der App")
            fertig?.invoke()
            return
        }
        val url = api(ctx) + "/anruf-push/ablehnen"
        val koerper = JSONObject()
            .put("art", if (d.gruppe) "gruppenanruf" else "anruf")
            .put("id", if (d.gruppe) d.gruppenanrufId else d.anrufId)
            .put("schluessel", d.schluessel)
            .toString()

        // The network work runs on its own thread, so `senden` returns before the request is made.
        Thread {
            var verbindung: HttpURLConnection? = null
            try {
                verbindung = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                verbindung.outputStream.use { it.write(koerper.toByteArray()) }
                val code = verbindung.responseCode
                // 404 gilt nicht als Fehler.
                if (code !in 200..299 && code != 404) Log.w(TAG, "Ablehnen: Server antwortet $code")
                verbindung.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "Ablehnen: Server nicht erreichbar", e)
                verbindung?.disconnect()
            } catch (e: Throwable) {
                verbindung?.disconnect()
                throw e
            } finally {
                fertig?.invoke()
            }
        }.start()
    }
}
