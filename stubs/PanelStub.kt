// Stand-in for the smart-home kit's panel (a device): serves GET /status on ADDRESS, port 80, with the
// panel's fields "rooms", "fw" and "host" (host = ADDRESS), and 404 for other paths.
// Run: PanelStub [ADDRESS], 127.0.0.2 by default (the address that stubs/hosts gives smarthome.local).
package ru.torrotec.smarthome

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object PanelStub {
    /** Starts serving; [code] and [body] are what /status answers. */
    fun start(host: String, code: Int = 200, body: String = """{"rooms":[],"fw":"stub","host":"$host"}"""): HttpServer =
        HttpServer.create(InetSocketAddress(host, 80), 0).apply {
            createContext("/") { ex ->
                val bytes = if (ex.requestURI.path == "/status") body.toByteArray() else null
                ex.sendResponseHeaders(if (bytes != null) code else 404, bytes?.size?.toLong() ?: -1)
                ex.responseBody.use { if (bytes != null) it.write(bytes) }
            }
            start()
        }

    @JvmStatic
    fun main(args: Array<String>) {
        val host = args.getOrElse(0) { "127.0.0.2" }
        start(host)
        println("panel stand-in on http://$host/status")
    }
}
