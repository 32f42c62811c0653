package uk.co.galravik.nettools.engine

import com.google.gson.Gson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.galravik.nettools.model.SmartRemotePeerStatus
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

class DualPhoneSmartRemoteEngine {
    companion object {
        // Four-byte marker that starts every SmartRemote payload
        private lateinit var MAGIC_BYTES: ByteArray
        private val BROADCAST_MAC = byteArrayOf(
            0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(),
            0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()
        )
    }

    private lateinit var rawUsbEngine: RealUsbAndConsoleEngine
    private lateinit var scope: CoroutineScope
    private lateinit var gson: Gson
    private lateinit var localPeerId: String

    @Volatile private var isSmartRemoteResponderRunning = false
    private lateinit var seenMsgIds: ConcurrentHashMap<String, Long>

    private var onRemotePeerDiscovered: ((SmartRemotePeerStatus) -> Unit)? = null
    private lateinit var cloudOutboxQueue: ConcurrentLinkedQueue<String>
    private lateinit var pendingReplies: ConcurrentHashMap<String, CompletableDeferred<ControlEnvelope>>
    private lateinit var pendingWirePings: ConcurrentHashMap<Int, Pair<Long, CompletableDeferred<Float>>>
    private lateinit var bertRxFrameCount: AtomicInteger
    private lateinit var bertPayloadBitErrors: AtomicInteger
    @Volatile private var activeBertRunId = 0

    @Volatile private var lastKnownPeerCopperMac: ByteArray? = null
    @Volatile private var lastKnownPeerLanIp: String = ""
    @Volatile private var activePairingCode: String = ""
    @Volatile private var manualRemoteWifiIp: String = ""

    private fun handleIncomingRawCopperFrame(frame: ByteArray) {
        if (frame.size < 20) return
        val etherType = ((frame[12].toInt() and 0xFF) shl 8) or (frame[13].toInt() and 0xFF)
        val payloadStartIndex = when {
            etherType == 0x88B5 -> 14 // Untagged frame
            etherType == 0x8100 || etherType == 0x88A8 -> { // VLAN tagged frames
                if (frame.size < 24) return
                val tpid2 = ((frame[16].toInt() and 0xFF) shl 8) or (frame[17].toInt() and 0xFF)
                if (tpid2 == 0x88B5) 18 else return
            }
            else -> return
        }

        if (frame.size < payloadStartIndex + 5) return
        if (
            frame[payloadStartIndex] != MAGIC_BYTES[0] ||
            frame[payloadStartIndex + 1] != MAGIC_BYTES[1] ||
            frame[payloadStartIndex + 2] != MAGIC_BYTES[2] ||
            frame[payloadStartIndex + 3] != MAGIC_BYTES[3]
        ) return

        // Loopback suppression: ignore self-echoed packets
        val srcMacBytes = frame.sliceArray(6..11)
        if (formatMacBytes(frame, 6).equals(rawUsbEngine.getActiveStaticMac(), ignoreCase = true)) return

        val pType = frame[payloadStartIndex + 4].toInt()
        when (pType) {
            0x04 -> { // WIRE PING: echo it back as a pong
                if (frame.size >= payloadStartIndex + 17) {
                    val reply = frame.copyOf()
                    System.arraycopy(srcMacBytes, 0, reply, 0, 6) // Source MAC becomes Destination MAC
                    reply[payloadStartIndex + 4] = 0x05.toByte() // ACK Type
                    rawUsbEngine.sendRawSmartRemoteFrame(reply)
                }
            }
            0x05 -> { // WIRE PONG (ACK)
                if (frame.size >= payloadStartIndex + 17) {
                    val b = ByteBuffer.wrap(frame, payloadStartIndex + 5, 12)
                    val seq = b.int
                    val pending = pendingWirePings.remove(seq)
                    if (pending != null) {
                        val rtt = ((System.nanoTime() - pending.first) / 1_000_000.0).toFloat()
                        pending.second.complete(rtt.coerceAtLeast(0.05f))
                    }
                }
            }
            0x02 -> { // BERT DATA FRAME (Responder)
                if (!isSmartRemoteResponderRunning) return
                if (frame.size >= payloadStartIndex + 25) {
                    val b = ByteBuffer.wrap(frame, payloadStartIndex + 5, 20)
                    val runId = b.int
                    val seq = b.int
                    b.int // Total frames, not used here
                    val pLen = b.int // Payload Length
                    val expectedCrc = b.int // Expected payload CRC
                    val pStart = payloadStartIndex + 25

                    if (runId == activeBertRunId && pLen > 0 && frame.size >= pStart + pLen) {
                        bertRxFrameCount.incrementAndGet()

                        // 1. CRC check of the payload
                        val actualCrc = computeBertPayloadCrc(frame, pStart, pLen)
                        if (actualCrc != expectedCrc) {
                            bertPayloadBitErrors.incrementAndGet()
                        } else {
                            // 2. Byte-by-byte check only for frame #1 or every 64th frame
                            if (seq == 1 || seq % 64 == 0) {
                                val expected = ByteArray(pLen)
                                fillDeterministicBertPattern(expected, 0, pLen, seq)
                                for (i in 0 until pLen) {
                                    if (frame[pStart + i] != expected[i]) {
                                        bertPayloadBitErrors.incrementAndGet()
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
            0x03 -> { // BERT REFLECTION LOOPBACK (Initiator)
                if (isSmartRemoteResponderRunning) return
                if (frame.size >= payloadStartIndex + 25) {
                    val b = ByteBuffer.wrap(frame, payloadStartIndex + 5, 20)
                    val runId = b.int
                    b.int
                    b.int
                    val pLen = b.int
                    val expectedCrc = b.int
                    val pStart = payloadStartIndex + 25

                    if (runId == activeBertRunId && pLen > 0 && frame.size >= pStart + pLen) {
                        bertRxFrameCount.incrementAndGet()
                        val actualCrc = computeBertPayloadCrc(frame, pStart, pLen)
                        if (actualCrc != expectedCrc) {
                            bertPayloadBitErrors.incrementAndGet()
                        }
                    }
                }
            }
            0x01 -> { // COMMAND CONTROL FRAME
                if (frame.size < payloadStartIndex + 7) return
                val jsonLen = ((frame[payloadStartIndex + 5].toInt() and 0xFF) shl 8) or
                        (frame[payloadStartIndex + 6].toInt() and 0xFF)
                val jsonStart = payloadStartIndex + 7

                if (jsonLen > 0 && frame.size >= jsonStart + jsonLen) {
                    val jsonStr = String(frame, jsonStart, jsonLen, StandardCharsets.UTF_8)
                    lastKnownPeerCopperMac = srcMacBytes
                    handleIncomingControlJson(jsonStr, viaTransport = "Copper L2", replyIpHint = null)
                }
            }
        }
    }

    private fun isDuplicateMessage(msgId: String): Boolean {
        if (msgId.isBlank()) return false
        val now = System.currentTimeMillis()
        
        // GC seen IDs older than 30 seconds
        if (seenMsgIds.size > 256) {
            val expiration = now - 30_000L
            seenMsgIds.entries.removeIf { it.value < expiration }
        }
        return seenMsgIds.putIfAbsent(msgId, now) != null
    }

    private fun handleIncomingControlJson(rawJson: String, viaTransport: String, replyIpHint: String?) {
        // Malformed JSON is dropped
        val envelope = try {
            gson.fromJson(rawJson, ControlEnvelope::class.java)
        } catch (e: Exception) {
            null
        } ?: return

        // Kill self-echoed messages instantly
        if (envelope.senderId == localPeerId) return
        if (isDuplicateMessage(envelope.msgId)) return

        // Learn the peer's copper MAC
        envelope.peerStatus?.macAddress?.let { macStr ->
            if (macStr.contains(":")) {
                val parsedMac = parseMacOrBroadcast(macStr)
                if (!parsedMac.contentEquals(BROADCAST_MAC)) {
                    lastKnownPeerCopperMac = parsedMac
                }
            }
        }

        val discoveredIp = replyIpHint?.takeIf { it.contains(".") } ?: envelope.peerStatus?.lanIpAddress?.takeIf { it.contains(".") }
        if (!discoveredIp.isNullOrBlank()) {
            lastKnownPeerLanIp = discoveredIp
        }

        // Fulfill pending remote command execution acks
        if (!envelope.requestId.isBlank()) {
            pendingReplies[envelope.requestId]?.complete(envelope)
        }

        envelope.peerStatus?.let { status ->
            val enrichedStatus = status.copy(
                connectedTransport = viaTransport,
                remoteLanIp = discoveredIp ?: status.lanIpAddress,
                lastHeardAtMillis = System.currentTimeMillis()
            )
            onRemotePeerDiscovered?.invoke(enrichedStatus)
        }

        // Peer acts as responder for incoming commands
        if (isSmartRemoteResponderRunning) {
            scope.launch {
                handleCommandOnSmartRemote(envelope, viaTransport)
            }
        }
    }

    private suspend fun sendControlToPeerAllChannels(env: ControlEnvelope, targetLanIp: String = lastKnownPeerLanIp) {
        val jsonStr = gson.toJson(env)
        
        // 1. Copper L2
        sendControlOverCopper(env)

        // 2. Wi-Fi LAN TCP, preferring the manually entered address
        val manualWifi = manualRemoteWifiIp.trim().takeIf { it.contains(".") }
        val ipToUse = manualWifi ?: targetLanIp
        if (!ipToUse.isBlank()) {
            scope.launch { sendTcpOneShot(ipToUse, jsonStr) }
        }

        // 3. Cloud relay outbox
        if (activePairingCode.trim().length >= 4) {
            cloudOutboxQueue.offer(jsonStr)
        }
    }

    private suspend fun sendTcpOneShot(hostIp: String, jsonLine: String): ControlEnvelope? = withContext(Dispatchers.IO) {
        var sock: Socket? = null
        try {
            val wifiNet = findWifiTransportNetwork()
            sock = (wifiNet?.socketFactory?.createSocket() ?: Socket())
            sock.connect(InetSocketAddress(hostIp, 41885), 1200)
            sock.soTimeout = 2200
            
            val writer = OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8)
            writer.write("$jsonLine\n")
            writer.flush()
            
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))
            val replyLine = reader.readLine()
            if (!replyLine.isNullOrBlank()) {
                handleIncomingControlJson(replyLine, viaTransport = "Wi-Fi LAN", replyIpHint = hostIp)
                return@withContext gson.fromJson(replyLine, ControlEnvelope::class.java)
            }
        } catch (_: Exception) {
        } finally {
            try { sock?.close() } catch (_: Exception) {}
        }
        null
    }

}
