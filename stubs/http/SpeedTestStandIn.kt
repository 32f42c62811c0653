// Stand-in for the internet speed-test server and the public-IP echo: an HTTP server on this
// machine. /ping answers at once, /download?bytes=N sends N bytes, /upload takes a POST body and
// answers how many bytes it got, /ip echoes the caller's address.
package uk.co.galravik.nettools.stubs.http

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class SpeedTestStandIn(private val port: Int = 8766) {
    private var server: HttpServer? = null
    val url = "http://127.0.0.1:$port"

    fun start(): SpeedTestStandIn = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                when (path) {
                    "/download" -> {
                        val size = ex.requestURI.query.orEmpty().substringAfter("bytes=").toLongOrNull() ?: 1_000_000
                        ex.sendResponseHeaders(200, size)
                        ex.responseBody.use { out ->
                            val chunk = ByteArray(65536) { it.toByte() }
                            var left = size
                            while (left > 0) { val n = minOf(left, chunk.size.toLong()).toInt(); out.write(chunk, 0, n); left -= n }
                        }
                    }
                    else -> {
                        val body = when (path) {
                            "/upload" -> ex.requestBody.use { input -> var n = 0L; val b = ByteArray(65536); while (true) { val r = input.read(b); if (r < 0) break; n += r }; n.toString() }
                            "/ip" -> ex.remoteAddress.address.hostAddress
                            "/ping" -> "pong"
                            else -> null
                        }
                        val bytes = (body ?: "not found").toByteArray()
                        ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
                        ex.responseBody.use { it.write(bytes) }
                    }
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }
}
