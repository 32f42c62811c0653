package uk.co.galravik.nettools.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.google.gson.Gson
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import uk.co.galravik.nettools.model.SmartRemotePeerStatus
import kotlin.math.roundToInt

/**
 * Dual Phone Smart Remote engine: exchanges control, ping and BERT frames with a
 * peer phone over the copper link of the attached USB Ethernet adapter.
 */
class DualPhoneSmartRemoteEngine(
    private val context: Context,
    private val usbEngine: UsbHardwareEngine,
    internal val rawUsbEngine: RealUsbAndConsoleEngine,
    internal val gson: Gson,
    private val localPeerId: String
) {

    companion object {
        private val MAGIC_BYTES = ByteArray(4); private val BROADCAST_MAC = ByteArray(6) { 0xFF.toByte() }
    }

    // ── Local peer identity ────────────────────────────────────────────────
    /**
     * Last MAC address seen from the peer; default destination for copper
     * control frames. Null while no peer MAC is known.
     */
    @Volatile
    internal var lastKnownPeerCopperMac: ByteArray? = null

    // ── Display label from metadata for connection banner ─────────────────
    /** The human-readable smart remote label broadcast by the attached peer phone. Blank when absent. */
    @Volatile private var activeSmartRemoteLabel: String = ""

    // ── Wire ping/pong RTT measurement ────────────────────────────────────
    /** In-flight ping/pong probes keyed by sequence ID. Value = (sentNanos, deferred). */
    private val pendingWirePings = ConcurrentHashMap<Int, Pair<Long, CompletableDeferred<Float>>>()
    /** Monotonically incremented ping sequence counter. */
    private val wirePingSeqGen = AtomicInteger(0)

    /** Returns the Wi-Fi transport Network object, or null if unavailable. */
    private fun findWifiTransportNetwork(): Network? {
        return try {
            // Any exception while querying networks yields null, and the first Wi-Fi network found
            // wins.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return net
            }
            null
        } catch (_: Exception) { null }
    }

    private suspend fun buildCurrentLocalStatus(viaLabel: String?): SmartRemotePeerStatus {
        val (ethHw, ethDev) = findAttachedEthernetHardware()
        // Without USB permission no PHY read is attempted, so link fields report down, 0 Mbps and
        // null crossover.
        val ethLiveSnap = if (ethDev != null && usbEngine.hasUsbPermission(ethDev))
            rawUsbEngine.readUsbAdapterPhyDiagnostics(ethDev, forceFresh = false) else null
        return SmartRemotePeerStatus(
            peerId            = localPeerId,
            label             = activeSmartRemoteLabel.ifBlank { "Smart Remote" },
            phoneModel        = "${Build.MANUFACTURER.replaceFirstChar { c -> c.uppercase() }} ${Build.MODEL}".trim(),
            otgAdapterChipset = ethHw?.chipsetDescription ?: "No USB-C RJ45 Attached",
            // Nominal adapter speed keyed by USB product ID
            otgAdapterMaxSpeedMbps = when {
                ethDev == null -> 0
                ethDev.productId == 0x8157 -> 5000
                ethDev.productId == 0x8156 || ethDev.productId == 0x815B -> 2500
                ethDev.productId == 0x8152 || ethDev.productId == 0x88772 || ethDev.productId == 0x7720 || ethDev.productId == 0x772A || ethDev.productId == 0x772B -> 100
                else -> 1000
            },
            adapterLinkUp          = ethLiveSnap?.phyLinkUp ?: false,
            adapterSpeedMbps       = ethLiveSnap?.speedMbps ?: 0,
            adapterCrossoverDetect = ethLiveSnap?.isAutoMdixCrossover,
            copperLinkPeerLabel    = viaLabel,
            resolvedIp             = resolveLocalWifiIpv4(),
            macAddress             = rawUsbEngine.getActiveStaticMac(),
            timestamp              = System.currentTimeMillis()
        )
    }

    /**
     * Parse a "AA:BB:CC:DD:EE:FF" / "AA-BB-..." MAC string into 6 bytes.
     * Returns the broadcast MAC for blank / malformed input so callers that
     * haven't cached a peer MAC yet still broadcast cleanly.
     */
    internal fun parseMacOrBroadcast(macStr: String?): ByteArray {
        if (macStr.isNullOrBlank()) return BROADCAST_MAC
        // Colons and dashes are both accepted, even when mixed in one string.
        val parts = macStr.trim().split(":", "-")
        if (parts.size != 6) return BROADCAST_MAC
        return try {
            ByteArray(6) { parts[it].toInt(16).toByte() }
        } catch (_: Exception) { BROADCAST_MAC }
    }

    /** Format 6 raw bytes from offset [off] into "AA:BB:CC:DD:EE:FF". */
    private fun formatMacBytes(buf: ByteArray, off: Int): String {
        // Returns an empty string when fewer than six bytes follow the offset.
        if (buf.size < off + 6) return ""
        // Masking with 0xFF stops negative bytes from sign-extending, so -1 prints as FF.
        return (0 until 6).joinToString(":") { "%02X".format(Locale.US, buf[off + it].toInt() and 0xFF) }
    }

    // ── Copper control frame protocol ─────────────────────────────────────
    //   [0..5]   dest MAC   [6..11]  src MAC   [12..13] EtherType 0x88B5
    //   [14..17] magic      [18]    type        [19..20] payload length (big-endian)
    //   [21..]   UTF-8 JSON envelope
    // Returns null when the JSON payload exceeds 1470 bytes.
    private fun buildCopperControlFrame(destMac: ByteArray, env: ControlEnvelope): ByteArray? {
        val json = gson.toJson(env)
        val payload = json.toByteArray(StandardCharsets.UTF_8)
        // No jumbo frames.
        if (payload.size > 1470) return null
        // Pads to the 60-byte Ethernet minimum (excluding FCS), so a 10-byte payload still gives a
        // 60-byte frame; the largest allowed payload of 1470 gives 1491 bytes.
        val frameLen = maxOf(60, 21 + payload.size)
        val frame = ByteArray(frameLen)
        // Source MAC is left zeroed.
        System.arraycopy(destMac, 0, frame, 0, 6)
        // 0x88B5 is the IEEE local experimental EtherType.
        frame[12] = 0x88.toByte(); frame[13] = 0xB5.toByte()
        System.arraycopy(MAGIC_BYTES, 0, frame, 14, 4)
        frame[18] = 1  // control frame type
        // Big-endian length lets the receiver strip the zero padding; a 300-byte payload is
        // written as 0x01, 0x2C.
        frame[19] = ((payload.size ushr 8) and 0xFF).toByte(); frame[20] = (payload.size and 0xFF).toByte()
        System.arraycopy(payload, 0, frame, 21, payload.size)
        return frame
    }

    /**
     * Send a raw Ethernet II control frame to [destMac].
     * Falls back to broadcast when the peer hasn't been seen yet.
     * Register dumps longer than 550 characters are truncated before sending.
     */
    private fun sendControlOverCopper(
        env: ControlEnvelope,
        destMac: ByteArray = lastKnownPeerCopperMac ?: BROADCAST_MAC
    ): Boolean {
        // Shortening the register dump keeps the JSON nearer the 1470-byte limit. copy() leaves
        // the caller's envelope unchanged.
        val compactEnv = if ((env.phySnapshot?.rawRegisterDump?.length ?: 0) > 550) {
            val original = env.phySnapshot
            env.copy(phySnapshot = original?.copy(rawRegisterDump = original.rawRegisterDump.take(550)))
        } else env
        // An oversized payload is reported as a failed send, and nothing is transmitted.
        val frame = buildCopperControlFrame(destMac, compactEnv) ?: return false
        return rawUsbEngine.sendRawSmartRemoteFrame(frame)
    }

    /**
     * Fills [len] bytes at [offset] with a pattern that rotates fixed 0x55 / 0xAA
     * bytes with the low and high bytes of a 16-bit LFSR seeded from [seq].
     */
    private fun fillDeterministicBertPattern(buf: ByteArray, offset: Int, len: Int, seq: Int) {
        // OR-ing in 1 keeps the LFSR state non-zero; an all-zero state would stay zero and emit a
        // constant pattern.
        var state = (0xACE1u xor seq.toUInt()) or 1u
        for (i in 0 until len) {
            // Adding seq shifts the 0x55/0xAA/low/high rotation, so consecutive frames start on
            // different byte slots.
            val word = when ((i + seq) and 3) {
                0   -> 0x55.toByte()
                1   -> 0xAA.toByte()
                2   -> (state and 0xFFu).toByte()
                else -> ((state shr 8) and 0xFFu).toByte()
            }
            buf[offset + i] = word
            // Bits 0, 2, 3 and 5 are fed back into bit 15. The pattern depends only on seq, so the
            // receiver can regenerate it to count bit errors.
            val bit  = ((state shr 0) xor (state shr 2) xor
                        (state shr 3) xor (state shr 5)) and 1u
            state    = (state shr 1) or (bit shl 15)
        }
    }

    /** CRC32 of the BERT payload, truncated to Int. */
    private fun computeBertPayloadCrc(buf: ByteArray, offset: Int, len: Int): Int =
        java.util.zip.CRC32().apply { update(buf, offset, len) }.value.toInt()

    /**
     * Send [frameCount] BERT frames of [frameType] to [destMac] on the copper path.
     * Each frame carries at [19..38] the run ID, sequence number, frame count,
     * payload length and payload CRC32, followed by the deterministic pattern.
     */
    internal fun sendBertBurstOnCopper(frameType: Byte, destMac: ByteArray, runId: Int, frameCount: Int, payloadBytes: Int) {
        // Frames are payload plus a 39-byte header, so sizes range from 103 to 1459 bytes.
        val cleanPayload = payloadBytes.coerceIn(64, 1420)
        for (seq in 1..frameCount) {
            val frame = ByteArray(cleanPayload + 39)
            System.arraycopy(destMac, 0, frame, 0, 6)
            frame[12] = 0x88.toByte(); frame[13] = 0xB5.toByte()
            System.arraycopy(MAGIC_BYTES, 0, frame, 14, 4)
            frame[18] = frameType
            // The view starts at byte 19 and ends at 39, so the five ints fill exactly the header
            // slots and cannot spill into the pattern.
            val bb = ByteBuffer.wrap(frame, 19, 20)
            bb.putInt(runId)
            bb.putInt(seq)
            bb.putInt(frameCount)
            bb.putInt(cleanPayload)
            fillDeterministicBertPattern(frame, 39, cleanPayload, seq)
            // The CRC must be computed after the pattern is filled, which is why it is written
            // last into the final header slot.
            val crc = computeBertPayloadCrc(frame, 39, cleanPayload)
            bb.putInt(crc)
            rawUsbEngine.sendRawSmartRemoteFrame(frame)
        }
    }

    /**
     * Sends five wire pings to [destMac] and returns the fastest round trip in ms,
     * rounded to two decimals, or null when no pong came back.
     */
    internal suspend fun measureCopperWireRttMs(destMac: ByteArray): Float? {
        val samples = mutableListOf<Float>()
        for (i in 0 until 5) {
            val seq = wirePingSeqGen.getAndIncrement()
            val def = CompletableDeferred<Float>()
            val sentAt = System.nanoTime()
            // The probe is registered before sending, so a pong that arrives before await() still
            // completes the deferred.
            pendingWirePings[seq] = sentAt to def
            // Ping frame: type 4, [19..22] sequence, [23..30] send time in ns
            val frame = ByteArray(60)
            System.arraycopy(destMac, 0, frame, 0, 6)
            frame[12] = 0x88.toByte(); frame[13] = 0xB5.toByte()
            System.arraycopy(MAGIC_BYTES, 0, frame, 14, 4)
            frame[18] = 4
            val bb = ByteBuffer.wrap(frame, 19, 12)
            bb.putInt(seq)
            bb.putLong(sentAt)
            rawUsbEngine.sendRawSmartRemoteFrame(frame)
            val rtt = withTimeoutOrNull(180L) { def.await() }
            // The entry is removed even after a timeout, so late pongs find nothing and the map
            // does not grow.
            pendingWirePings.remove(seq)
            if (rtt != null) samples.add(rtt)
            // Worst case for five lost pongs is about 5 × (180 + 18) = 990 ms.
            delay(18L)
        }
        if (samples.isEmpty()) return null
        val best = samples.minOrNull() ?: samples.average().toFloat()
        // For example, 1.23456 ms becomes 123.456, rounds to 123, and is returned as 1.23.
        return (best * 100f).roundToInt() / 100f
    }
}
