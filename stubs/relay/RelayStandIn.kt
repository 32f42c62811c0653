// Stand-in for the cloud relay that pairs two phones by code when the cable is cut. An HTTP
// server on this machine: POST <path>?room=CODE&role=main|remote with {afterSeq, state, outbox}
// keeps a room per code with the remote's last state, when each role was last heard, and the
// messages each role posted, numbered; it answers {ok, remoteAlive, mainAlive, remoteState,
// latestSeq, inbox} with the other role's messages after afterSeq.
package uk.co.galravik.nettools.stubs.relay

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class RelayStandIn(private val port: Int = 8765) {
    private class Message(val seq: Int, val fromRole: String, val json: String)
    private class Room {
        var remoteState: Any? = null
        val lastSeen = mutableMapOf<String, Long>()
        val messages = mutableListOf<Message>()
    }

    private val gson = Gson()
    private val rooms = mutableMapOf<String, Room>()
    private var server: HttpServer? = null
    val url = "http://127.0.0.1:$port/relay"

    fun start(): RelayStandIn = apply {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also { server = it }
        server.createContext("/relay") { ex ->
            val query = ex.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
            val request = gson.fromJson(ex.requestBody.reader().readText(), JsonObject::class.java) ?: JsonObject()
            val role = query["role"] ?: "main"
            val answer = synchronized(rooms) {
                val room = rooms.getOrPut(query["room"].orEmpty()) { Room() }
                val now = System.currentTimeMillis()
                room.lastSeen[role] = now
                if (role == "remote" && request.has("state") && !request.get("state").isJsonNull) room.remoteState = request.get("state")
                request.getAsJsonArray("outbox")?.forEach { room.messages += Message(room.messages.size + 1, role, it.asString) }
                val afterSeq = request.get("afterSeq")?.asInt ?: 0
                fun alive(r: String) = now - (room.lastSeen[r] ?: 0L) < 5000
                mapOf(
                    "ok" to true,
                    "remoteAlive" to alive("remote"),
                    "mainAlive" to alive("main"),
                    "remoteState" to room.remoteState,
                    "latestSeq" to room.messages.size,
                    "inbox" to room.messages.filter { it.seq > afterSeq && it.fromRole != role }.map { it.json }
                )
            }
            val body = gson.toJson(answer).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() {
        server?.stop(0)
    }
}
