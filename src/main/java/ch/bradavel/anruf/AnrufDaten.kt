/*
 * Holds the data of an incoming one-to-one or group call. It parses that data either from a push
 * data map or from Bundle or Intent extras, and it turns it back into a Bundle. `gruppe` depends
 * only on `gruppenanrufId` being non-empty, and it decides `kennung`, `ziel` and which id is used.
 * `alsBundle` writes the keys that `aus(Bundle)` reads, plus `kennung`, while `alsEreignis` drops
 * the key before the data is passed on as an event.
 */
package ch.bradavel.anruf

import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

/**
 * Die Daten eines eingehenden Anrufs bzw. Gruppenanrufs.
 */
data class AnrufDaten(
    val art: String,
    val anrufId: String,
    val gruppenanrufId: String,
    val video: Boolean,
    val titel: String,
    val text: String,
    val schluessel: String,
    val ts: Long,
) {
    /**
     * If both ids are set, the call counts as a group call and `anrufId` is ignored by `kennung`
     * and `ziel`.
     */
    val gruppe: Boolean get() = gruppenanrufId.isNotEmpty()

    /** Kennung des Anrufs: „g:" für Gruppenanrufe, „e:" für Einzelanrufe. */
    val kennung: String get() = if (gruppe) "g:$gruppenanrufId" else "e:$anrufId"

    /** Das Ziel-Deeplink zum Öffnen bzw. Annehmen des Anrufs. */
    val ziel: String get() = if (gruppe) {
        "bradavel:///gruppenanruf?id=$gruppenanrufId&auto=1"
    } else {
        "bradavel:///anruf?id=$anrufId&annehmen=1"
    }

    /** Als Bundle — **einschliesslich Schlüssel**. */
    fun alsBundle(): Bundle = Bundle().apply {
        putString("art", art)
        putString("anruf_id", anrufId)
        putString("gruppenanruf_id", gruppenanrufId)
        putBoolean("video", video)
        putString("titel", titel)
        putString("text", text)
        putString("schluessel", schluessel)
        putLong("ts", ts)
        // `kennung` is derived from the ids and is not read back by `aus(Bundle)`.
        putString("kennung", kennung)
    }

    /** Für ein **Ereignis** an die Seite: ohne den Schlüssel. */
    fun alsEreignis(): Bundle = alsBundle().apply { remove("schluessel") }

    companion object {
        fun aus(daten: Map<String, String>): AnrufDaten? {
            // Felder aus `body` (JSON) haben Vorrang vor den übrigen Daten.
            val zusammen = HashMap<String, String>()
            daten["body"]?.let { koerper ->
                try {
                    val json = JSONObject(koerper)
                    // Each JSON value is stored as its `toString()`. For example, the number
                    // 1700000000 becomes "1700000000", and nested objects become their JSON text.
                    for (schluessel in json.keys()) zusammen[schluessel] = json.opt(schluessel)?.toString() ?: ""
                } catch (ignoriert: Exception) {
                    // Ungültiges JSON: nur die übrigen Daten verwenden.
                }
            }
            for ((schluessel, wert) in daten) {
                // Keys already filled from `body` are kept. For example, body {"art":"anruf"}
                // together with data art="x" gives "anruf".
                if (schluessel !in zusammen) zusammen[schluessel] = wert
            }

            val art = zusammen["art"] ?: return null
            if (art != "anruf" && art != "anruf_beendet") return null
            // The `title`/`message` check looks only at the raw map, not at `body`, and applies
            // only to art "anruf"; "anruf_beendet" still passes.
            if (art == "anruf" && (daten.containsKey("title") || daten.containsKey("message"))) {
                // Pushes mit `title`/`message` gelten nicht als Anruf.
                return null
            }

            val anrufId = zusammen["anruf_id"].orEmpty()
            val gruppenanrufId = zusammen["gruppenanruf_id"].orEmpty()
            if (anrufId.isEmpty() && gruppenanrufId.isEmpty()) return null

            // For video, only "true" or "1" count as true. An empty or missing title becomes
            // "BRADAVEL". For ts, "1700000000.9" is truncated to 1700000000, and an unparsable
            // value gives 0.
            return AnrufDaten(
                art = art,
                anrufId = anrufId,
                gruppenanrufId = gruppenanrufId,
                video = zusammen["video"] == "true" || zusammen["video"] == "1",
                titel = zusammen["titel"].orEmpty().ifEmpty { "BRADAVEL" },
                text = zusammen["text"].orEmpty(),
                schluessel = zusammen["schluessel"].orEmpty(),
                ts = zusammen["ts"]?.toDoubleOrNull()?.toLong() ?: 0L,
            )
        }

        /**
         * Defaults differ from the map parser: a missing art becomes "anruf", and titel is
         * replaced only when it is missing, not when it is empty. Missing video and ts give false
         * and 0.
         */
        fun aus(b: Bundle?): AnrufDaten? {
            if (b == null) return null
            val anrufId = b.getString("anruf_id").orEmpty()
            val gruppenanrufId = b.getString("gruppenanruf_id").orEmpty()
            if (anrufId.isEmpty() && gruppenanrufId.isEmpty()) return null
            return AnrufDaten(
                art = b.getString("art") ?: "anruf",
                anrufId = anrufId,
                gruppenanrufId = gruppenanrufId,
                video = b.getBoolean("video"),
                titel = b.getString("titel") ?: "BRADAVEL",
                text = b.getString("text") ?: "",
                schluessel = b.getString("schluessel") ?: "",
                ts = b.getLong("ts"),
            )
        }

        /**
         * A null Intent, or one without extras, yields null.
         */
        fun aus(i: Intent?): AnrufDaten? = aus(i?.extras)
    }
}
