// Stand-in for the app's server, which can't be had here: only the route that Ablehnen calls,
// POST /anruf-push/ablehnen with the JSON {art, id, schluessel}. It records each decline and
// answers 200, or 400 for a body without id or schluessel. It listens on 127.0.0.1 on a free port;
// the manifest meta-data ch.bradavel.anruf.API_URL is pointed at [url].
package ch.bradavel.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class AnrufServer : AutoCloseable {
  /** The declines received, as {art, id, schluessel}. */
  val ablehnungen = CopyOnWriteArrayList<Map<String, String>>()

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  val url: String get() = "http://${server.address.hostString}:${server.address.port}"

  init {
    server.createContext("/anruf-push/ablehnen") { anfrage ->
      val code = if (anfrage.requestMethod != "POST") 405 else try {
        val json = JSONObject(anfrage.requestBody.readBytes().decodeToString())
        val felder = listOf("art", "id", "schluessel").associateWith { json.optString(it) }
        if (felder["id"].isNullOrEmpty() || felder["schluessel"].isNullOrEmpty()) 400
        else 200.also { ablehnungen += felder }
      } catch (e: Exception) {
        400
      }
      anfrage.sendResponseHeaders(code, -1)
      anfrage.close()
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
