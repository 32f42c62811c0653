/*
 * Links two phones for a cable test: one runs as Smart Remote responder, the other as Main Tester.
 * They exchange JSON control envelopes over three channels at once: raw Ethernet frames through
 * the USB adapter's frame tap, TCP lines and UDP broadcast beacons on the Wi-Fi LAN, and an HTTP
 * relay room named by the pairing code. Every inbound message goes through
 * handleIncomingControlJson, which drops duplicates, learns the peer's MAC and IP, completes
 * waiting requests and, on the responder, runs the command router. Copper ping and BERT frames
 * feed shared counters that BERT_RESET arms and BERT_TRIGGER_REVERSE reports, and
 * synthesizeDualPhoneReport merges both ends' TDR data into one report.
 */
package uk.co.galravik.nettools.engine

import android.content.Context
import android.hardware.usb.UsbDevice
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import uk.co.galravik.nettools.model.CableCategoryNvp
import uk.co.galravik.nettools.model.DualEndedBertSummary
import uk.co.galravik.nettools.model.DualEndedPairMeasurement
import uk.co.galravik.nettools.model.SmartRemotePeerStatus
import uk.co.galravik.nettools.model.TdrCableTestReport
import uk.co.galravik.nettools.model.TdrExecutionMode
import uk.co.galravik.nettools.model.TdrPairHealth
import uk.co.galravik.nettools.model.TdrWirePairResult

/**
 * Dual Phone Smart Remote engine: exchanges control, ping and BERT frames with a
 * peer phone over the copper link of the attached USB Ethernet adapter.
 */
class DualPhoneSmartRemoteEngine(
    private val context: Context,
    private val usbEngine: UsbHardwareEngine,
    internal val rawUsbEngine: RealUsbAndConsoleEngine
) {
    /**
     * Frame-type codes below go in the byte right after the four-byte marker, and the receiver
     * matches on these exact values, so both phones must use the same numbers.
     */
    companion object {
        const val CLOUD_RELAY_URL = "https://relay.example/nettools_remote.php"
        
        /**
         * Every frame builder here writes this EtherType as the bytes 0x88, 0xB5 at offsets 12–13.
         * The receiver also accepts it as the inner type behind one 0x8100 or 0x88A8 tag.
         */
        const val ETHERTYPE_NXFD = 0x88B5
        /**
         * One port number serves three roles: the responder's TCP control server, the responder's
         * UDP beacon destination and the Main Tester's UDP discovery listener.
         */
        const val LAN_SYNC_PORT = 41885
        // Four-byte marker that starts every SmartRemote payload
        private val MAGIC_BYTES = byteArrayOf('N'.code.toByte(), 'X'.code.toByte(), 'F'.code.toByte(), 'D'.code.toByte())
        /**
         * All-ones destination used whenever no peer MAC is known. parseMacOrBroadcast also
         * returns this array as its "no usable MAC" sentinel, and callers test for it with
         * contentEquals.
         */
        private val BROADCAST_MAC = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
        
        /**
         * 0x01 carries a length-prefixed JSON envelope and 0x04/0x05 are a ping and its echoed
         * reply. FRAME_BERT_M2R frames are counted only while the responder runs, and
         * FRAME_BERT_R2M frames only while it does not.
         */
        private const val FRAME_JSON_CONTROL: Byte = 0x01
        internal const val FRAME_BERT_M2R: Byte = 0x02
        private const val FRAME_BERT_R2M: Byte = 0x03
        private const val FRAME_WIRE_PING_REQ: Byte = 0x04
        private const val FRAME_WIRE_PING_REPLY: Byte = 0x05
    }

    /**
     * Single Gson instance shared with the top-level client and UDP helpers further down, which is
     * why it is internal rather than private.
     */
    internal val gson = Gson()
    /**
     * SupervisorJob keeps one failing loop from cancelling the others. The IO dispatcher suits the
     * blocking socket, HTTP and USB calls these loops make.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    @Volatile var isSmartRemoteResponderRunning = false; private set
    private var mainDiscoveryJob: kotlinx.coroutines.Job? = null
    private var remoteResponderJob: kotlinx.coroutines.Job? = null
    private var remoteCloudSyncJob: kotlinx.coroutines.Job? = null
    private var remoteTcpServerJob: kotlinx.coroutines.Job? = null
    private var remoteUdpBeaconJob: kotlinx.coroutines.Job? = null
    /**
     * True only when ensureCopperL2Ready started the static IP daemon itself.
     * stopTempCopperDaemonIfOwned checks it so a daemon started elsewhere is never torn down here.
     */
    @Volatile private var startedTempCopperDaemon = false
    /**
     * Set by runUdpDiscoveryListener. stopMainTesterDiscoveryListener closes it so a blocked
     * receive() returns at once instead of waiting out its timeout.
     */
    internal var activeUdpListenerSocket: java.net.DatagramSocket? = null
    /**
     * Kept so stopSmartRemoteResponder can close it: cancelling the coroutine alone does not
     * unblock a thread sitting in accept().
     */
    private var activeServerSocket: java.net.ServerSocket? = null
    /**
     * Highest relay sequence number seen, sent as afterSeq on each sync. It only moves forward,
     * and it is reset to 0 when the responder starts or a one-shot pairing begins.
     */
    private var lastCloudSeqSeen = 0

    // Connected Peer State
    @Volatile private var lastKnownPeerLanIp = ""
    /**
     * Last MAC address seen from the peer; default destination for copper
     * control frames. Null while no peer MAC is known.
     */
    @Volatile internal var lastKnownPeerCopperMac: ByteArray? = null

    /**
     * These callbacks are invoked from IO and tap threads, not the main thread, so listeners that
     * touch UI must switch threads themselves.
     */
    var onRemotePeerDiscovered: ((SmartRemotePeerStatus) -> Unit)? = null
    var onRemoteActivityLog: ((String) -> Unit)? = null
    // Callback invoked when the Main Tester sends a Jack-ID Locate Buzz
    var onJackIdBuzzTriggered: ((String) -> Unit)? = null
    
    // ── Local peer identity ────────────────────────────────────────────────
    // Identity properties
    val localPeerId: String = "nxfd-" + java.util.UUID.randomUUID().toString().take(6)
    /**
     * msgId mapped to the millis it was first seen. Each envelope is sent on up to three channels
     * with one msgId, so this map makes only the first arrival count.
     */
    private val seenMsgIds = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // ── Display label from metadata for connection banner ─────────────────
    /** The human-readable smart remote label broadcast by the attached peer phone. Blank when absent. */
    @Volatile var activeSmartRemoteLabel: String = "Wall Jack #1"
    /**
     * Starts as a random four-digit code, which always passes the 4..8 length checks used by the
     * relay sync and the outbox.
     */
    @Volatile var activePairingCode: String = generateFourDigitCode()
    /**
     * When this contains a dot it overrides the learned peer IP as the TCP target, and the Main
     * Tester loop also probes it directly every round.
     */
    @Volatile var manualRemoteWifiIp: String = "" 
    /** The pairing-code relay; a setting, so it can point at any host. */
    @Volatile var cloudRelayUrl: String = CLOUD_RELAY_URL
    /**
     * Serialized envelopes waiting for the next relay POST. syncWithCloudRelay drains at most 12
     * per call and puts them back if the request throws.
     */
    private val cloudOutboxQueue = ConcurrentLinkedQueue<String>()
    
    /**
     * requestId mapped to a waiting deferred. handleIncomingControlJson completes it with the
     * first envelope carrying that requestId, and the caller removes the entry after its await
     * times out or succeeds.
     */
    internal val pendingReplies = ConcurrentHashMap<String, CompletableDeferred<ControlEnvelope>>()

    // ── Wire ping/pong RTT measurement ────────────────────────────────────
    /** In-flight ping/pong probes keyed by sequence ID. Value = (sentNanos, deferred). */
    private val pendingWirePings = ConcurrentHashMap<Int, Pair<Long, CompletableDeferred<Float>>>()
    /** Monotonically incremented ping sequence counter. */
    private val wirePingSeqGen = AtomicInteger(1)

    // ==========================================================
    // REVERSE-DIRECTION HARDWARE INTERROGATION & BERT ENGINES
    // ==========================================================

    // Active test sessions
    @Volatile private var remoteBaselineIdleErrors: Int = 0
    /**
     * BERT frames whose run ID differs from this value are ignored, so frames left over from an
     * earlier run cannot change the counters after BERT_RESET sets a new ID.
     */
    @Volatile internal var activeBertRunId: Int = 0
    /**
     * These counters are incremented on the tap thread and zeroed by BERT_RESET. Atomics keep the
     * increments and the reads in the router consistent.
     */
    internal val bertRxFrameCount = AtomicInteger(0)
    internal val bertPayloadBitErrors = AtomicInteger(0)

    // Generates a random 4-digit pairing code.
    fun generateFourDigitCode(): String {
        // The range 1000..9999 is inclusive, so the code always has exactly four digits.
        return (1000..9999).random().toString()
    }

    // Appends a time-stamped activity event to the UI log.
    private fun logRemoteEvent(msg: String) {
        // A new formatter is built per call, so no SimpleDateFormat, which is not thread-safe, is
        // shared between the threads that log here.
        val time = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.UK).format(java.util.Date())
        onRemoteActivityLog?.invoke("[$time] $msg")
    }

    // Plays a short tone and a two-pulse vibration.
    fun playJackIdChimeAndVibrate() {
        // Held outside the try so the delayed release below can reach it. If the constructor
        // throws, the catch skips the tone and the vibration still runs.
        var localToneGen: android.media.ToneGenerator? = null
        try {
            // Volume 95 on the 0–100 ToneGenerator scale, on the notification stream.
            localToneGen = android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 95)
            localToneGen.startTone(android.media.ToneGenerator.TONE_PROP_BEEP2, 380)
            // Releases the generator 450 ms later, after the 380 ms tone has ended. The finally
            // also releases it if the scope is cancelled during the wait.
            scope.launch {
                try {
                    delay(450)
                } finally {
                    localToneGen?.release()
                }
            }
        } catch (_: Exception) { }

        try {
            // The safe cast yields null rather than throwing if the service is missing, and the
            // whole block swallows any Throwable so the buzz never fails its caller.
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator
            if (vibrator != null && vibrator.hasVibrator()) {
                // Waveform timings in ms: wait 0, vibrate 180, pause 90, vibrate 220. The repeat
                // index -1 plays it once.
                val timings = longArrayOf(0, 180, 90, 220)
                vibrator.vibrate(android.os.VibrationEffect.createWaveform(timings, -1))
            }
        } catch (_: Throwable) { }
    }

    // Returns the first attached USB device that is not a serial console cable.
    internal fun findAttachedEthernetHardware(): Pair<DetectedUsbHardware?, UsbDevice?> {
        // USB serial console cables are skipped and the first remaining device wins. Both values
        // are null when no such device is attached.
        val hardware = usbEngine.scanAttachedUsbHardware().firstOrNull { !it.isSerialConsoleCable }
        return Pair(hardware, hardware?.usbDevice)
    }

    // Waits for USB permission, hooks the raw frame tap and, if no static IP engine
    // is running yet, starts a temporary link-local one on the adapter.
    internal suspend fun ensureCopperL2Ready(isRemoteRole: Boolean): UsbDevice? {
        // Returns null early with no side effects when no adapter is attached, so callers must
        // treat null as "copper unavailable".
        val (_, ethDev) = findAttachedEthernetHardware()
        if (ethDev == null) return null

        // Requests permission once, then polls 35 times at 250 ms (about 8.75 s) before giving up
        // with null.
        if (!usbEngine.hasUsbPermission(ethDev)) {
            usbEngine.requestUsbPermission(ethDev)
            for (i in 0..34) {
                delay(250)
                if (usbEngine.hasUsbPermission(ethDev)) break
            }
            if (!usbEngine.hasUsbPermission(ethDev)) return null
        }

        // The tap is installed before any daemon starts so the first frames that arrive already
        // reach handleIncomingRawCopperFrame. It is replaced on each call, so repeated calls are
        // harmless.
        rawUsbEngine.liveSmartRemoteTapCallback = { frame -> handleIncomingRawCopperFrame(frame) }

        // The daemon is started only when none is running. The ownership flag is set before the
        // start call, so a later stop tears down only what this code brought up.
        if (!rawUsbEngine.isStaticIpEngineRunning) {
            startedTempCopperDaemon = true
            val octet = if (isRemoteRole) 2 else 1
            val randomHex = String.format(java.util.Locale.US, "%02X", (10..240).random())
            val macStr = "02:4E:58:${if (isRemoteRole) "B2" else "A1"}:${String.format(java.util.Locale.US, "%02X", octet)}:$randomHex"
            rawUsbEngine.startUsbStaticIpDaemon(
                dev = ethDev,
                staticIpStr = "169.254.88.$octet",
                cidr = 16,
                gatewayIpStr = "0.0.0.0",
                sniffedMacStr = macStr
            )
            // Gives the new daemon 280 ms before callers start sending frames through it.
            delay(280)
        }
        return ethDev
    }

    /**
     * Always detaches the tap, so raw frames stop reaching this engine. The daemon itself is
     * stopped only when the flag shows this engine started it, and the flag is cleared before the
     * stop call.
     */
    private fun stopTempCopperDaemonIfOwned() {
        rawUsbEngine.liveSmartRemoteTapCallback = null
        if (startedTempCopperDaemon) {
            startedTempCopperDaemon = false
            rawUsbEngine.stopUsbStaticIpDaemon(forceClearUsbCacheAfterReset = true)
        }
    }

    // Returns the IPv4 address of the first Wi-Fi, hotspot or tethering interface.
    private fun resolveLocalWifiIpv4(): String {
        try {
            // getNetworkInterfaces can return null; the elvis turns that into an empty result.
            val ifaces = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces() ?: return "")
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                val lower = iface.name.lowercase(java.util.Locale.US)
                // Only interfaces whose names start with wlan, ap, swlan or rndis qualify. The USB
                // Ethernet link is therefore never reported as the Wi-Fi address.
                if (!lower.startsWith("wlan") && !lower.startsWith("ap") && !lower.startsWith("swlan") && !lower.startsWith("rndis")) continue
                val addrs = java.util.Collections.list(iface.inetAddresses)
                for (addr in addrs) {
                    if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                        // The first non-loopback IPv4 address on the first matching interface is
                        // returned. Any exception, or no match, gives an empty string.
                        return addr.hostAddress ?: ""
                    }
                }
            }
        } catch (_: Exception) { }
        return ""
    }

    // Finds an internet-capable Wi-Fi network, falling back to a cellular one.
    private fun findOutOfBandInternetNetwork(): android.net.Network? {
        try {
            // Prefers a Wi-Fi network with internet capability, then a cellular one with internet.
            // It returns null when neither exists, and the caller then uses the default route.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return null
            val networks = cm.allNetworks
            return networks.firstOrNull { net ->
                val caps = cm.getNetworkCapabilities(net)
                caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } ?: networks.firstOrNull { net ->
                val caps = cm.getNetworkCapabilities(net)
                caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        } catch (_: Exception) { return null }
    }



    /** Returns the Wi-Fi transport Network object, or null if unavailable. */
    private fun findWifiTransportNetwork(): Network? {
        // Unlike findOutOfBandInternetNetwork, any Wi-Fi transport qualifies here even without
        // internet capability, because LAN TCP only needs the local network.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                // Returns the first Wi-Fi network in allNetworks order.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return net
            }
            null
        } catch (_: Exception) { null }
    }

    /**
     * Reads the live PHY only when an adapter is present and permitted. Otherwise the link fields
     * fall back to down, 0 Mbps and unknown crossover.
     */
    private suspend fun buildCurrentLocalStatus(viaLabel: String?): SmartRemotePeerStatus {
        val (ethHw, ethDev) = findAttachedEthernetHardware()
        val ethLiveSnap = if (ethDev != null && usbEngine.hasUsbPermission(ethDev))
            rawUsbEngine.readUsbAdapterPhyDiagnostics(ethDev, isTdrPulse = false) else null
        return SmartRemotePeerStatus(
            peerId            = localPeerId,
            label             = activeSmartRemoteLabel.ifBlank { "Smart Remote" },
            phoneModel        = "${Build.MANUFACTURER.replaceFirstChar { c -> c.uppercase() }} ${Build.MODEL}".trim(),
            otgAdapterChipset = ethHw?.chipsetDescription ?: "No USB-C RJ45 Attached",
            // Nominal adapter speed keyed by USB product ID
            otgAdapterMaxSpeedMbps = when {
                // A missing adapter reports 0. synthesizeDualPhoneReport treats a remote 0 as
                // unknown and uses 1000 instead.
                ethDev == null -> 0
                ethDev.productId == 0x8157 -> 5000
                ethDev.productId == 0x8156 || ethDev.productId == 0x815B -> 2500
                ethDev.productId == 0x8152 || ethDev.productId == 0x7720 || ethDev.productId == 0x772A || ethDev.productId == 0x772B -> 100
                else -> 1000
            },
            adapterLinkUp          = ethLiveSnap?.phyLinkUp ?: false,
            adapterSpeedMbps       = ethLiveSnap?.speedMbps ?: 0,
            adapterCrossoverDetect = ethLiveSnap?.isAutoMdixCrossover,
            copperLinkPeerLabel    = viaLabel,
            resolvedIp             = resolveLocalWifiIpv4(),
            macAddress             = rawUsbEngine.activeStaticMac,
            timestamp              = System.currentTimeMillis()
        )
    }

    /**
     * Parse a "AA:BB:CC:DD:EE:FF" / "AA-BB-..." MAC string into 6 bytes.
     * Returns the broadcast MAC for blank / malformed input so callers that
     * haven't cached a peer MAC yet still broadcast cleanly.
     */
    internal fun parseMacOrBroadcast(macStr: String?): ByteArray {
        // Blank, wrong part count or non-hex input all give BROADCAST_MAC. For example,
        // "aa-bb-cc-dd-ee-ff" parses to six bytes, while "aa:bb:cc:dd:ee" has five parts and so
        // broadcasts.
        if (macStr.isNullOrBlank()) return BROADCAST_MAC
        val parts = macStr.trim().split(":", "-")
        if (parts.size != 6) return BROADCAST_MAC
        return try {
            // Each part is parsed as a hex Int and narrowed with toByte, which keeps only the low
            // eight bits; a non-hex part throws and is caught below.
            ByteArray(6) { parts[it].toInt(16).toByte() }
        } catch (_: Exception) { BROADCAST_MAC }
    }

    /** Format 6 raw bytes from offset [off] into "AA:BB:CC:DD:EE:FF". */
    private fun formatMacBytes(buf: ByteArray, off: Int): String {
        // Returns an empty string when fewer than six bytes remain after off, so a short frame
        // never throws here.
        if (buf.size < off + 6) return ""
        return (0 until 6).joinToString(":") { "%02X".format(Locale.US, buf[off + it].toInt() and 0xFF) }
    }

    // ── Copper control frame protocol ─────────────────────────────────────
    //   [0..5]   dest MAC   [6..11]  src MAC   [12..13] EtherType 0x88B5
    //   [14..17] magic      [18]    type        [19..20] payload length (big-endian)
    //   [21..]   UTF-8 JSON envelope
    // Returns null when the JSON payload exceeds 1470 bytes.
    private fun buildCopperControlFrame(destMac: ByteArray, env: ControlEnvelope): ByteArray? {
        // The whole envelope is serialized each time, so large phySnapshot register dumps dominate
        // the size; sendControlOverCopper trims them first.
        val json = gson.toJson(env)
        val payload = json.toByteArray(StandardCharsets.UTF_8)
        // No jumbo frames.
        if (payload.size > 1470) return null
        // Frames are padded to the 60-byte Ethernet minimum. For example, a 30-byte payload gives
        // a 60-byte frame with zero padding, and a 1470-byte payload gives 1491 bytes.
        val frameLen = maxOf(60, 21 + payload.size)
        val frame = ByteArray(frameLen)
        // Source MAC is left zeroed.
        System.arraycopy(destMac, 0, frame, 0, 6)
        frame[12] = 0x88.toByte(); frame[13] = 0xB5.toByte()
        System.arraycopy(MAGIC_BYTES, 0, frame, 14, 4)
        frame[18] = FRAME_JSON_CONTROL
        // Two-byte big-endian length. For example, 300 is written as 0x01, 0x2C. The receiver
        // reads this length to find the JSON and ignores the padding.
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
        // Register dumps over 550 characters are cut to 550 on a copy, leaving the caller's
        // envelope unchanged. If the frame still exceeds 1470 payload bytes, the builder returns
        // null and this method returns false.
        val compactEnv = if ((env.phySnapshot?.rawRegisterDump?.length ?: 0) > 550) {
            val original = env.phySnapshot
            env.copy(phySnapshot = original?.copy(rawRegisterDump = original.rawRegisterDump.take(550)))
        } else env
        val frame = buildCopperControlFrame(destMac, compactEnv) ?: return false
        // The default destMac is evaluated at each call, so a peer MAC learned since the last send
        // is used right away.
        return rawUsbEngine.sendRawSmartRemoteFrame(frame)
    }

    /**
     * Fills [len] bytes at [offset] with a pattern that rotates fixed 0x55 / 0xAA
     * bytes with the low and high bytes of a 16-bit LFSR seeded from [seq].
     */
    private fun fillDeterministicBertPattern(buf: ByteArray, offset: Int, len: Int, seq: Int) {
        // Seeds the 16-bit state from seq and ORs in bit 0 so it is never zero. An all-zero LFSR
        // would stay zero and emit only the fixed bytes.
        var state = (0xACE1u xor seq.toUInt()) or 1u
        for (i in 0 until len) {
            // (i + seq) mod 4 picks the byte. For seq 1, byte 0 is 0xAA, and byte 1 is 0x70: the
            // low byte of 0x5670, which is the state one step after 0xACE1.
            val word = when ((i + seq) and 3) {
                0   -> 0x55.toByte()
                1   -> 0xAA.toByte()
                2   -> (state and 0xFFu).toByte()
                else -> ((state shr 8) and 0xFFu).toByte()
            }
            buf[offset + i] = word
            // Feedback is the XOR of bits 0, 2, 3 and 5. It is shifted into bit 15 while the state
            // shifts right, so the state stays within 16 bits.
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
        // Payload is clamped to 64..1420 bytes, so a frame is 103..1459 bytes. For example, the
        // default 1280-byte payload gives 1319-byte frames.
        val cleanPayload = payloadBytes.coerceIn(64, 1420)
        for (seq in 1..frameCount) {
            // A new array per frame leaves the source MAC bytes 6..11 zero. The header at 19..38
            // holds run ID, sequence, frame count, payload length and CRC as big-endian ints.
            val frame = ByteArray(cleanPayload + 39)
            System.arraycopy(destMac, 0, frame, 0, 6)
            frame[12] = 0x88.toByte(); frame[13] = 0xB5.toByte()
            System.arraycopy(MAGIC_BYTES, 0, frame, 14, 4)
            frame[18] = frameType
            // The wrapped buffer starts at position 19 with its limit at 39, so the five putInt
            // calls fill exactly bytes 19..38.
            val bb = ByteBuffer.wrap(frame, 19, 20)
            bb.putInt(runId)
            bb.putInt(seq)
            bb.putInt(frameCount)
            bb.putInt(cleanPayload)
            // The pattern must be written before the CRC is computed. The CRC goes in last, at
            // bytes 35..38, which is where the buffer position stands after the fourth putInt.
            fillDeterministicBertPattern(frame, 39, cleanPayload, seq)
            val crc = computeBertPayloadCrc(frame, 39, cleanPayload)
            bb.putInt(crc)
            // Frames go out back to back with no pacing, and the send result is not checked.
            // Losses only show up as a lower receive count at the far end.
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
            // Sequence numbers come from one shared counter, so probes from overlapping calls
            // never share a key in pendingWirePings.
            val seq = wirePingSeqGen.getAndIncrement()
            val def = CompletableDeferred<Float>()
            val sentAt = System.nanoTime()
            // The probe is registered before sending, so a reply that arrives before await starts
            // still finds its entry.
            pendingWirePings[seq] = sentAt to def
            // Ping frame: type 4, [19..22] sequence, [23..30] send time in ns
            val frame = ByteArray(60)
            System.arraycopy(destMac, 0, frame, 0, 6)
            frame[12] = 0x88.toByte(); frame[13] = 0xB5.toByte()
            System.arraycopy(MAGIC_BYTES, 0, frame, 14, 4)
            frame[18] = FRAME_WIRE_PING_REQ
            val bb = ByteBuffer.wrap(frame, 19, 12)
            bb.putInt(seq)
            bb.putLong(sentAt)
            rawUsbEngine.sendRawSmartRemoteFrame(frame)
            // Each probe waits at most 180 ms. A pong that arrives after the remove below finds no
            // entry and is dropped.
            val rtt = withTimeoutOrNull(180L) { def.await() }
            pendingWirePings.remove(seq)
            if (rtt != null) samples.add(rtt)
            // With an 18 ms gap the worst case is about 5 × 198 ms ≈ 1 s per measurement.
            delay(18L)
        }
        if (samples.isEmpty()) return null
        // Takes the fastest sample and rounds it to two decimals. For example, samples [0.84,
        // 0.6249, 0.71] give 62.49 → 62 → 0.62 ms.
        val best = samples.minOrNull() ?: samples.average().toFloat()
        return (best * 100f).roundToInt() / 100f
    }

    /**
     * Called on the raw engine's tap for every captured frame. It drops anything that is not a
     * marked frame for this protocol, then branches on the type byte.
     */
    private fun handleIncomingRawCopperFrame(frame: ByteArray) {
        if (frame.size < 20) return
        val etherType = ((frame[12].toInt() and 0xFF) shl 8) or (frame[13].toInt() and 0xFF)
        val payloadStartIndex = when {
            etherType == ETHERTYPE_NXFD -> 14 // Untagged frame
            // A single VLAN or QinQ tag adds 4 bytes, so the inner EtherType sits at 16..17 and
            // the marker starts at 18 instead of 14. Frames with two stacked tags are not matched.
            etherType == 0x8100 || etherType == 0x88A8 -> { // VLAN tagged frames
                if (frame.size < 24) return
                val tpid2 = ((frame[16].toInt() and 0xFF) shl 8) or (frame[17].toInt() and 0xFF)
                if (tpid2 == ETHERTYPE_NXFD) 18 else return
            }
            else -> return
        }

        // The frame needs at least the four marker bytes and the type byte past the payload start.
        if (frame.size < payloadStartIndex + 5) return
        if (
            frame[payloadStartIndex] != MAGIC_BYTES[0] ||
            frame[payloadStartIndex + 1] != MAGIC_BYTES[1] ||
            frame[payloadStartIndex + 2] != MAGIC_BYTES[2] ||
            frame[payloadStartIndex + 3] != MAGIC_BYTES[3]
        ) return

        // Loopback suppression: ignore self-echoed packets
        val srcMacBytes = frame.sliceArray(6..11)
        // Drops frames whose source MAC text matches this phone's own static MAC,
        // case-insensitively, so frames echoed back by the link are not processed as the peer's.
        if (formatMacBytes(frame, 6).equals(rawUsbEngine.activeStaticMac, ignoreCase = true)) return

        val pType = frame[payloadStartIndex + 4]
        when (pType) {
            FRAME_WIRE_PING_REQ -> { // WIRE PING: echo it back as a pong
                // 17 bytes past the start covers the marker, type, 4-byte sequence and 8-byte
                // timestamp. The reply is the whole frame with the destination set to the sender's
                // source and the type changed; all else is echoed unchanged.
                if (frame.size >= payloadStartIndex + 17) {
                    val reply = frame.copyOf()
                    System.arraycopy(srcMacBytes, 0, reply, 0, 6) // Source MAC becomes Destination MAC
                    reply[payloadStartIndex + 4] = FRAME_WIRE_PING_REPLY // ACK Type
                    rawUsbEngine.sendRawSmartRemoteFrame(reply)
                }
            }
            FRAME_WIRE_PING_REPLY -> { // WIRE PONG (ACK)
                if (frame.size >= payloadStartIndex + 17) {
                    // Reads the echoed sequence, removes its entry and completes the deferred with
                    // elapsed ms. The result is floored at 0.05 ms, so a reply never reports zero.
                    val b = ByteBuffer.wrap(frame, payloadStartIndex + 5, 12)
                    val seq = b.int
                    val pending = pendingWirePings.remove(seq)
                    if (pending != null) {
                        val rtt = ((System.nanoTime() - pending.first) / 1_000_000.0).toFloat()
                        pending.second.complete(rtt.coerceAtLeast(0.05f))
                    }
                }
            }
            FRAME_BERT_M2R -> { // BERT DATA FRAME (Responder)
                // Only the responder counts main-to-remote BERT frames. The 25-byte minimum covers
                // the marker, type and 20-byte header.
                if (!isSmartRemoteResponderRunning) return
                if (frame.size >= payloadStartIndex + 25) {
                    val b = ByteBuffer.wrap(frame, payloadStartIndex + 5, 20)
                    val runId = b.int
                    val seq = b.int
                    b.int // Total frames, not used here
                    val pLen = b.int // Payload Length
                    val expectedCrc = b.int // Expected payload CRC
                    val pStart = payloadStartIndex + 25

                    // Frames are counted only for the armed run with a positive length that fits
                    // in the frame. Stale or truncated frames change no counter.
                    if (runId == activeBertRunId && pLen > 0 && frame.size >= pStart + pLen) {
                        bertRxFrameCount.incrementAndGet()

                        // 1. CRC check of the payload
                        val actualCrc = computeBertPayloadCrc(frame, pStart, pLen)
                        // A CRC mismatch adds one to the error counter per frame, not per bit.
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
            FRAME_BERT_R2M -> { // BERT REFLECTION LOOPBACK (Initiator)
                // This is the reverse-direction counterpart, handled only when this phone is not
                // the responder, and it checks CRC only.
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
            FRAME_JSON_CONTROL -> { // COMMAND CONTROL FRAME
                // Seven bytes past the start cover the marker, type and 2-byte length.
                if (frame.size < payloadStartIndex + 7) return
                val jsonLen = ((frame[payloadStartIndex + 5].toInt() and 0xFF) shl 8) or
                        (frame[payloadStartIndex + 6].toInt() and 0xFF)
                val jsonStart = payloadStartIndex + 7

                // The big-endian length, not the padded frame size, bounds the JSON. A zero length
                // or one that runs past the frame end drops the frame.
                if (jsonLen > 0 && frame.size >= jsonStart + jsonLen) {
                    val jsonStr = String(frame, jsonStart, jsonLen, StandardCharsets.UTF_8)
                    // The sender's MAC is learned before dispatch, so any reply the handler sends
                    // goes back unicast instead of broadcast.
                    lastKnownPeerCopperMac = srcMacBytes
                    handleIncomingControlJson(jsonStr, viaTransport = "Copper L2", replyIpHint = null)
                }
            }
        }
    }

    private fun isDuplicateMessage(msgId: String): Boolean {
        // Blank IDs are never treated as duplicates, so such messages are processed on every
        // channel they arrive on.
        if (msgId.isBlank()) return false
        val now = System.currentTimeMillis()
        
        // GC seen IDs older than 30 seconds
        if (seenMsgIds.size > 256) {
            val expiration = now - 30_000L
            seenMsgIds.entries.removeIf { it.value < expiration }
        }
        // putIfAbsent is atomic, so when copies arrive on two threads at once exactly one is
        // processed.
        return seenMsgIds.putIfAbsent(msgId, now) != null
    }

    internal fun handleIncomingControlJson(rawJson: String, viaTransport: String, replyIpHint: String?) {
        // Malformed JSON is dropped
        val envelope = try {
            // A parse error, or Gson returning null for empty input, both end here with no effect.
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

        // The socket's peer address is preferred over the IP the peer reports for itself. Either
        // must contain a dot, which keeps blank values out.
        val discoveredIp = replyIpHint?.takeIf { it.contains(".") } ?: envelope.peerStatus?.resolvedIp?.takeIf { it.contains(".") }
        if (!discoveredIp.isNullOrBlank()) {
            lastKnownPeerLanIp = discoveredIp
        }

        // Fulfill pending remote command execution acks
        if (!envelope.requestId.isBlank()) {
            // Any envelope with a matching requestId completes the deferred, and only the first
            // completion counts. A TDR result uses requestId plus "-tdr", so it does not complete
            // the ack's waiter.
            pendingReplies[envelope.requestId]?.complete(envelope)
        }

        // The status is re-labelled with the channel it came in on and stamped with the local
        // receipt time before listeners see it.
        envelope.peerStatus?.let { status ->
            val enrichedStatus = status.copy(
                copperLinkPeerLabel = viaTransport,
                resolvedIp = discoveredIp ?: status.resolvedIp,
                timestamp = System.currentTimeMillis()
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

    /**
     * The default target IP is read at each call, so the most recently learned peer IP is used.
     */
    internal suspend fun sendControlToPeerAllChannels(env: ControlEnvelope, targetLanIp: String = lastKnownPeerLanIp) {
        val jsonStr = gson.toJson(env)
        
        // 1. Copper L2
        sendControlOverCopper(env)

        // 2. Wi-Fi LAN TCP, preferring the manually entered address
        val manualWifi = manualRemoteWifiIp.trim().takeIf { it.contains(".") }
        // A manual address containing a dot wins over the learned one. With neither set, the TCP
        // channel is skipped.
        val ipToUse = manualWifi ?: targetLanIp
        if (!ipToUse.isBlank()) {
            // Fire-and-forget: any line the peer writes back is handled inside sendTcpOneShot, and
            // the returned envelope is dropped.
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
            // A socket from the Wi-Fi network's factory is bound to that network, so the LAN
            // connection uses Wi-Fi even when another network is the default route.
            sock = (wifiNet?.socketFactory?.createSocket() ?: Socket())
            // Connect waits at most 1.2 s and the read at most 2.2 s, so one call blocks for up to
            // about 3.4 s.
            sock.connect(InetSocketAddress(hostIp, LAN_SYNC_PORT), 1200)
            sock.soTimeout = 2200
            
            val writer = OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8)
            writer.write("$jsonLine\n")
            writer.flush()
            
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))
            // The server writes a line back only for types with an immediate ack. For others it
            // closes the socket, readLine returns null, and this method returns null.
            val replyLine = reader.readLine()
            if (!replyLine.isNullOrBlank()) {
                // The reply is handled like any inbound message, with the host IP as reply hint,
                // and is then parsed a second time for the return value.
                handleIncomingControlJson(replyLine, viaTransport = "Wi-Fi LAN", replyIpHint = hostIp)
                return@withContext gson.fromJson(replyLine, ControlEnvelope::class.java)
            }
        } catch (_: Exception) {
        } finally {
            try { sock?.close() } catch (_: Exception) {}
        }
        // Null covers connection failure, timeout, no reply line and parse errors alike.
        null
    }


    /**
     * The label and code are stored before the running check, so calling this again while running
     * updates the values carried by later beacons.
     */
    fun startSmartRemoteResponder(remoteLabel: String, pairingCode: String) {
        val safeLabel = remoteLabel.trim().ifBlank { "Wall Jack #1" }
        // The code is trimmed and uppercased, and a blank code gets a random four-digit one.
        val safeCode = pairingCode.trim().uppercase(Locale.US).ifBlank { generateFourDigitCode() }
        
        activeSmartRemoteLabel = safeLabel
        activePairingCode = safeCode

        // The loops below are started only once; a second call returns after updating the values
        // above.
        if (isSmartRemoteResponderRunning) return
        isSmartRemoteResponderRunning = true
        lastCloudSeqSeen = 0
        // A fresh relay session starts from sequence 0 with an empty outbox.
        cloudOutboxQueue.clear()

        logRemoteEvent("Smart Remote '$safeLabel' started (Code: $safeCode)")

        // 1. Raw Copper L2 Discovery Beacon Pulse Loop
        remoteResponderJob = scope.launch {
            // The first readiness attempt's result is ignored. The loop below retries whenever the
            // adapter is permitted but no static IP engine runs.
            ensureCopperL2Ready(true)
            while (isActive && isSmartRemoteResponderRunning) {
                // Any failure skips this round's beacon and waits for the next pulse
                try {
                    val (_, dev) = findAttachedEthernetHardware()
                    if (dev != null && usbEngine.hasUsbPermission(dev) && !rawUsbEngine.isStaticIpEngineRunning) {
                        ensureCopperL2Ready(true)
                    }

                    val beacon = ControlEnvelope(
                        type = "BEACON",
                        senderId = localPeerId,
                        roomCode = activePairingCode,
                        peerStatus = buildCurrentLocalStatus("Copper L2")
                    )
                    // Copper beacons always go to broadcast, every 850 ms, so a main that has not
                    // yet learned this MAC can still see them.
                    sendControlOverCopper(beacon, BROADCAST_MAC)
                } catch (_: Exception) {}
                delay(850)
            }
        }

        // 2. TCP Socket Receiver Listener for remote clients
        remoteTcpServerJob = scope.launch {
            try {
                // accept() blocks this IO thread until a client connects or
                // stopSmartRemoteResponder closes the socket. A bind failure, such as the port
                // being in use, ends this loop silently.
                val srv = ServerSocket()
                srv.reuseAddress = true
                srv.bind(InetSocketAddress(LAN_SYNC_PORT))
                activeServerSocket = srv

                while (isActive && isSmartRemoteResponderRunning) {
                    val client = srv.accept()
                    // Each client runs as a child of this job, so cancelling the job also cancels
                    // client handlers that are still running.
                    launch { handleSmartRemoteClient(client, this@DualPhoneSmartRemoteEngine) }
                }
            } catch (_: Exception) {
            }
        }

        // 3. LAN UDP Subnet Broadcast Discovery Beacon Pulse Loop
        remoteUdpBeaconJob = scope.launch {
            var socket: DatagramSocket? = null
            try {
                // An unbound socket is bound to an ephemeral port on the first send. Only the
                // destination uses the shared port, so this does not clash with a listener bound
                // to it.
                socket = DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                }
                while (isActive && isSmartRemoteResponderRunning) {
                    val localIp = resolveLocalWifiIpv4()
                    // No beacon is sent while the phone has no Wi-Fi or hotspot IPv4 address.
                    if (localIp.isNotBlank()) {
                        val beacon = ControlEnvelope(
                            type = "BEACON",
                            senderId = localPeerId,
                            roomCode = activePairingCode,
                            peerStatus = buildCurrentLocalStatus("Wi-Fi LAN")
                        )
                        val bytes = gson.toJson(beacon).toByteArray(StandardCharsets.UTF_8)
                        // Beacons over 1400 bytes are skipped rather than sent. The listener's
                        // 2048-byte buffer would also cut anything much longer.
                        if (bytes.size <= 1400) {
                            try {
                                val pkt = DatagramPacket(
                                    bytes, bytes.size,
                                    InetAddress.getByName("255.255.255.255"), LAN_SYNC_PORT
                                )
                                socket.send(pkt)
                            } catch (_: Exception) {}
                        }
                    }
                    // Wi-Fi beacons go out every 1.4 s, slower than the 850 ms copper beacons.
                    delay(1400L)
                }
            } catch (_: Exception) {
            } finally {
                try { socket?.close() } catch (_: Exception) {}
            }
        }

        // 4. Cloud relay sync loop for pairing by code over 4G/Wi-Fi
        remoteCloudSyncJob = scope.launch {
            while (isActive && isSmartRemoteResponderRunning) {
                try {
                    val localStatus = buildCurrentLocalStatus("4G/Wi-Fi Code")
                    // The remote role posts its status on each round. Its return value is ignored;
                    // the loop keeps going every 950 ms regardless.
                    syncWithCloudRelay(true, localStatus)
                } catch (_: Exception) {}
                delay(950)
            }
        }
    }


    fun stopSmartRemoteResponder() {
        // The flag is cleared first so every loop's while condition fails even if a blocking call
        // returns after the cancel.
        isSmartRemoteResponderRunning = false
        remoteResponderJob?.cancel()
        remoteTcpServerJob?.cancel()
        remoteUdpBeaconJob?.cancel()
        remoteCloudSyncJob?.cancel()

        // Closing the server socket is what unblocks accept(); cancelling the job alone would not.
        try { activeServerSocket?.close() } catch (_: Exception) {}
        activeServerSocket = null
        // Stop the copper daemon only if the Smart Remote responder started it.
        stopTempCopperDaemonIfOwned()
        logRemoteEvent("Smart Remote stopped")
    }

    // Answers status queries and dual TDR requests right away; other request types get no ack here.
    internal suspend fun buildImmediateAckIfApplicable(req: ControlEnvelope): ControlEnvelope? {
        // Used by the TCP client handler to answer on the same socket. The router later sends a
        // same-typed reply on all channels with a new msgId, and the first copy to arrive
        // completes any waiting request.
        return when(req.type) {
            "QUERY_STATUS" -> {
                val (_, ethDev) = findAttachedEthernetHardware()
                val diag = if (ethDev != null && usbEngine.hasUsbPermission(ethDev)) {
                    rawUsbEngine.readUsbAdapterPhyDiagnostics(ethDev, false)
                } else null
                // The status reply carries a live PHY snapshot only when the adapter is present
                // and permitted.
                ControlEnvelope(type = "STATUS_REPLY", senderId = localPeerId, roomCode = activePairingCode, requestId = req.requestId, peerStatus = buildCurrentLocalStatus("Wi-Fi LAN"), phySnapshot = diag)
            }
            "EXECUTE_DUAL_TDR" -> {
                ControlEnvelope(type = "ACK_DUAL_TDR", senderId = localPeerId, roomCode = activePairingCode, requestId = req.requestId, peerStatus = buildCurrentLocalStatus("Wi-Fi LAN"))
            }
            else -> null
        }
    }

    /**
     * Command Router:
     * Dispatches incoming remote commands to the local hardware and sends diagnostic reports back to the peer.
     */
    private suspend fun handleCommandOnSmartRemote(env: ControlEnvelope, followupTransport: String) {
        // Types with no branch here fall through with no effect.
        when (env.type) {
            "QUERY_STATUS" -> {
                logRemoteEvent("Main Tester connected via $followupTransport — sending PHY status")
                val pair = findAttachedEthernetHardware()
                val usbDev = pair.second
                val phyRaw = if (usbDev != null && usbEngine.hasUsbPermission(usbDev)) {
                    rawUsbEngine.readUsbAdapterPhyDiagnostics(usbDev, isTdrPulse = false)
                } else null

                val reply = ControlEnvelope(
                    type = "STATUS_REPLY",
                    senderId = localPeerId,
                    roomCode = activePairingCode,
                    requestId = env.requestId,
                    peerStatus = buildCurrentLocalStatus(followupTransport),
                    phySnapshot = phyRaw
                )
                // The reply goes out on copper, TCP and the relay outbox; the receiver's duplicate
                // check cannot merge these with the TCP immediate ack because their msgIds differ.
                sendControlToPeerAllChannels(reply)
            }

            "EXECUTE_DUAL_TDR" -> {
                logRemoteEvent("Running Synchronized Dual-Ended Hardware TDR...")
                val ack = ControlEnvelope(
                    type = "ACK_DUAL_TDR",
                    senderId = localPeerId,
                    roomCode = activePairingCode,
                    requestId = env.requestId,
                    peerStatus = buildCurrentLocalStatus(followupTransport)
                )
                // The ack is sent before the 2.5 s isolation hold, so the main side learns the run
                // started before any measurement data exists.
                sendControlToPeerAllChannels(ack)

                val pair = findAttachedEthernetHardware()
                val usbDev = pair.second
                if (usbDev != null && usbEngine.hasUsbPermission(usbDev)) {
                    // The timing is 120 ms, a 2.5 s high-impedance hold, then 120 ms, so the
                    // snapshot is taken about 2.74 s after the ack.
                    delay(120)

                    // Hold the PHY in High-Z isolation, then release it
                    rawUsbEngine.setUsbPhyHighZIsolation(usbDev, enableHighZ = true)
                    try {
                        delay(2500)
                    } finally {
                        // Also released when the Smart Remote stops during the hold.
                        withContext(NonCancellable) { rawUsbEngine.setUsbPhyHighZIsolation(usbDev, enableHighZ = false) }
                    }

                    delay(120)
                    // The pulse snapshot is taken after the hold, and isolation is cleared once
                    // more after the capture.
                    val remoteTdrSnapshot = rawUsbEngine.readUsbAdapterPhyDiagnostics(usbDev, isTdrPulse = true, deepClone = true)
                    rawUsbEngine.setUsbPhyHighZIsolation(usbDev, enableHighZ = false)

                    logRemoteEvent("Remote TDR pulse captured — uploading 4-pair reflection data to Main Tester")
                    val tdrReply = ControlEnvelope(
                        type = "DUAL_TDR_RESULT",
                        senderId = localPeerId,
                        roomCode = activePairingCode,
                        requestId = "${env.requestId}-tdr",
                        peerStatus = buildCurrentLocalStatus(followupTransport),
                        phySnapshot = remoteTdrSnapshot
                    )
                    // After the all-channel send, the same envelope is resent over copper four
                    // times, 1.1 s apart. It keeps its msgId, so a receiver that already has it
                    // drops the repeats as duplicates.
                    sendControlToPeerAllChannels(tdrReply)

                    // Burst result packets
                    for (i in 1..4) {
                        delay(1100)
                        sendControlOverCopper(tdrReply)
                    }
                } else {
                    // With no adapter, the result is flagged disconnected, so
                    // synthesizeDualPhoneReport leaves the remote side undecoded.
                    val unpluggedPhy = RealUsbAndConsoleEngine.UsbPhyRawSnapshot(
                        isConnected = false,
                        errorMessage = "Remote phone has no USB-C RJ45 adapter attached."
                    )
                    val tdrReply = ControlEnvelope(
                        type = "DUAL_TDR_RESULT",
                        senderId = localPeerId,
                        roomCode = activePairingCode,
                        requestId = "${env.requestId}-tdr",
                        phySnapshot = unpluggedPhy
                    )
                    sendControlToPeerAllChannels(tdrReply)
                }
            }

            "BERT_TRIGGER_REVERSE" -> {
                // Resolve routing target: the requested MAC, or the known peer when broadcast was asked for
                val targetMac = parseMacOrBroadcast(env.bertTargetMac)
                // A blank, malformed or broadcast target falls back to the learned peer MAC, and
                // to broadcast only when none is known.
                val resolvedTargetMac = if (targetMac.contentEquals(BROADCAST_MAC)) {
                    // Use the last known peer copper MAC if there is one, otherwise broadcast
                    lastKnownPeerCopperMac ?: BROADCAST_MAC
                } else {
                    targetMac
                }

                // Fire BERT burst
                sendBertBurstOnCopper(
                    frameType = FRAME_BERT_R2M,
                    destMac = resolvedTargetMac,
                    runId = env.bertRunId,
                    frameCount = env.bertFrameCount,
                    payloadBytes = env.bertPayloadBytes
                )

                // rxCount and bitErrs are read after a 240 ms pause. They come from the
                // main-to-remote frames this phone received since BERT_RESET, not from the burst
                // it just sent.
                delay(240)
                val finalPair = findAttachedEthernetHardware()
                val finalUsbDev = finalPair.second
                val finalPhy = if (finalUsbDev != null && usbEngine.hasUsbPermission(finalUsbDev)) {
                    rawUsbEngine.readUsbAdapterPhyDiagnostics(finalUsbDev, isTdrPulse = false)
                } else null

                // Clamped at zero. For example, a baseline of 12 and a current count of 15 gives
                // 3, while a counter that dropped to 5 gives 0.
                val idleDelta = ((finalPhy?.idleErrorCount ?: 0) - remoteBaselineIdleErrors).coerceAtLeast(0)
                val rxCount = bertRxFrameCount.get()
                val bitErrs = bertPayloadBitErrors.get()

                logRemoteEvent("BERT complete: RX $rxCount/${env.bertFrameCount} frames, BitErr=$bitErrs, IdleErr=$idleDelta")

                val summaryReply = ControlEnvelope(
                    type = "BERT_SUMMARY_REPLY",
                    senderId = localPeerId,
                    roomCode = activePairingCode,
                    requestId = env.requestId,
                    peerStatus = buildCurrentLocalStatus(followupTransport),
                    bertRunId = env.bertRunId,
                    bertRxFrames = rxCount,
                    bertBitErrors = bitErrs,
                    bertRemoteIdleDelta = idleDelta
                )
                sendControlToPeerAllChannels(summaryReply)
            }

            "BERT_RESET" -> {
                // Arming sets the run ID first and then zeroes both counters. The idle-error
                // baseline below is read before the ack goes out.
                activeBertRunId = env.bertRunId
                bertRxFrameCount.set(0)
                bertPayloadBitErrors.set(0)

                val pair = findAttachedEthernetHardware()
                val usbDev = pair.second
                val baselinePhy = if (usbDev != null && usbEngine.hasUsbPermission(usbDev)) {
                    rawUsbEngine.readUsbAdapterPhyDiagnostics(usbDev, isTdrPulse = false)
                } else null
                remoteBaselineIdleErrors = baselinePhy?.idleErrorCount ?: 0

                logRemoteEvent("Armed L2 BERT stress test (${env.bertFrameCount} frames)")
                val ack = ControlEnvelope(
                    type = "BERT_RESET_ACK",
                    senderId = localPeerId,
                    roomCode = activePairingCode,
                    requestId = env.requestId,
                    peerStatus = buildCurrentLocalStatus(followupTransport)
                )
                sendControlToPeerAllChannels(ack)
            }

            "JACK_ID_BUZZ" -> {
                logRemoteEvent("🔔 Jack-ID Locate Buzz triggered from Main Tester!")
                
                // 1. Trigger vibration and chime
                playJackIdChimeAndVibrate()
                
                // 2. Notify the listener with the note, or "Main Tester" when the note is blank
                onJackIdBuzzTriggered?.invoke(env.note.ifBlank { "Main Tester" })
                
                // 3. Acknowledge back to Main Tester
                val ack = ControlEnvelope(
                    type = "JACK_ID_ACK",
                    senderId = localPeerId,
                    roomCode = activePairingCode,
                    requestId = env.requestId,
                    peerStatus = buildCurrentLocalStatus(followupTransport),
                    note = activeSmartRemoteLabel
                )
                // The ack's note carries this phone's label, which buzzRemotePhone shows in its
                // success message.
                sendControlToPeerAllChannels(ack)
            }
        }
    }

    // ========================================================================
    // TESTER SIDE
    // ========================================================================

    /**
     * Main Tester Side: keeps the Copper/L2 link, cloud relay and manual Wi-Fi probes alive
     * while waiting for the Smart Remote peer.
     */
    fun startMainTesterDiscoveryListener(pairingCode: String) {
        // The Main Tester role is refused while the responder runs. The code is stored before the
        // job check, so calling again while running still updates it.
        if (isSmartRemoteResponderRunning) return
        activePairingCode = pairingCode.trim().uppercase(Locale.US)
        if (mainDiscoveryJob?.isActive == true) return

        // One loop handles copper re-arming, relay sync and the manual probe every 1.1 s. UDP
        // discovery runs in a separate child job.
        mainDiscoveryJob = scope.launch {
            ensureCopperL2Ready(false)
            // Continuous keep-alive: re-assert Copper/L2, cloud relay and manual Wi-Fi probe every ~1.1s.
            val udpJob = launch { runUdpDiscoveryListener() } // separate UDP listener loop
            // The loop also ends if this phone switches to responder mode.
            while (isActive && !isSmartRemoteResponderRunning) {
                val (_, ethDev) = findAttachedEthernetHardware()
                // A null tap means the copper hook was cleared or never installed, so readiness is
                // run again once the adapter is permitted.
                if (ethDev != null && usbEngine.hasUsbPermission(ethDev) && rawUsbEngine.liveSmartRemoteTapCallback == null) {
                    ensureCopperL2Ready(false)
                }
                // 4G / Wi-Fi relay sync when a pairing code of usable length is set
                if (activePairingCode.trim().length in 4..8) {
                    // The result is ignored; a live remote shows up through onRemotePeerDiscovered
                    // instead.
                    syncWithCloudRelay(false, null)
                }
                // Direct status probe when a manual Wi-Fi address is set
                if (manualRemoteWifiIp.trim().contains(".")) {
                    val probe = ControlEnvelope(
                        type = "QUERY_STATUS",
                        senderId = localPeerId,
                        roomCode = activePairingCode,
                        requestId = "probe-${UUID.randomUUID().toString().take(6)}"
                    )
                    // The probe runs inline, so an unreachable manual address can add up to about
                    // 3.4 s to this round.
                    sendTcpOneShot(manualRemoteWifiIp.trim(), gson.toJson(probe))
                }
                delay(1100L)
            }
            // Stops the UDP listener when the loop ends because the responder started.
            udpJob.cancel()
        }
    }

    fun stopMainTesterDiscoveryListener() {
        // Cancellation does not unblock a socket receive, so the UDP socket is closed as well.
        mainDiscoveryJob?.cancel()
        mainDiscoveryJob = null
        try {
            activeUdpListenerSocket?.close()
        } catch (_: Exception) {}
        activeUdpListenerSocket = null
        // Clean up any temporary Copper L2 daemon we started for discovery
        if (!isSmartRemoteResponderRunning) {
            stopTempCopperDaemonIfOwned()
        }
    }

    /**
     * Public one-shot cloud pairing with the given code.
     */
    suspend fun pairByCloudCodeOnce(code: String): Boolean {
        val c = code.trim().uppercase(Locale.US)
        activePairingCode = c
        lastCloudSeqSeen = 0 // reset so the next relay message is always processed
        // In the main role this returns the relay's remoteAlive flag, so true means a live remote
        // answered in that room.
        return syncWithCloudRelay(false, null)
    }

    /**
     * Sends JACK_ID_BUZZ to the remote phone over all channels and waits for its acknowledgement.
     */
    suspend fun buzzRemotePhone(mainLabel: String = "Main Tester"): Pair<Boolean, String> {
        val reqId = "buzz-${UUID.randomUUID().toString().take(8)}"
        val deferred = CompletableDeferred<ControlEnvelope>()
        // The deferred is registered before sending, so a fast ack arriving on any channel can
        // complete it.
        pendingReplies[reqId] = deferred

        val req = ControlEnvelope(
            type = "JACK_ID_BUZZ",
            senderId = localPeerId,
            roomCode = activePairingCode,
            requestId = reqId,
            note = mainLabel
        )

        sendControlToPeerAllChannels(req)

        // Waits 3.2 s for any envelope carrying this requestId, normally the remote's JACK_ID_ACK.
        val ack = withTimeoutOrNull(3200L) { deferred.await() }
        pendingReplies.remove(reqId)

        return if (ack != null) {
            // The local phone chimes too, but only after a confirmed ack.
            playJackIdChimeAndVibrate()
            Pair(true, "✔ Remote '${ack.note.ifBlank{"Smart Remote"}}' chimed & flashed!")
        } else {
            Pair(false, "No response from Smart Remote — verify Remote Mode is running on Phone B (via Copper, Wi-Fi, or 4G Code).")
        }
    }


    // Off-LAN 4G/Wi-Fi Code relay. Both phones POST to a rendezvous room named by the pairing
    // code; a remote sends its state, a main reads the remote's state back. Queued control
    // messages ride this relay and are delivered through the peer's inbox.
    internal suspend fun syncWithCloudRelay(
        isRemoteRole: Boolean,
        localStateForRemote: SmartRemotePeerStatus?
    ): Boolean = withContext(Dispatchers.IO) {
        val code = activePairingCode.trim().uppercase(Locale.US)
        // Codes shorter than 4 or longer than 8 characters skip the relay entirely, and the outbox
        // is left untouched.
        if (code.length !in 4..8) return@withContext false

        val outboundMsgs = mutableListOf<String>()
        // Takes at most 12 queued messages per POST; the rest wait for later rounds.
        while (outboundMsgs.size < 12) {
            val msg = cloudOutboxQueue.poll() ?: break
            outboundMsgs.add(msg)
        }

        val roleParam = if (isRemoteRole) "remote" else "main"
        // The room code and role go as query parameters on the configurable relay URL.
        val url = "$cloudRelayUrl?room=$code&role=$roleParam"

        var connection: HttpURLConnection? = null
        return@withContext try {
            // Prefer an out-of-band internet network when one exists; otherwise use the default route.
            val boundNetwork = findOutOfBandInternetNetwork()
            val requestUrl = URL(url)
            // When an out-of-band network was found, the connection is opened through it;
            // otherwise the default route is used.
            val opened = boundNetwork?.openConnection(requestUrl) ?: requestUrl.openConnection()
            connection = opened as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 2500
            connection.readTimeout = 2800
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            // The body carries the last sequence seen, this side's state (null for the main) and
            // the drained messages.
            val reqJson = gson.toJson(CloudSyncRequest(lastCloudSeqSeen, localStateForRemote, outboundMsgs))
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { out ->
                out.write(reqJson); out.flush()
            }

            if (connection.responseCode != 200) return@withContext false
            val reader = BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8))
            val respJson = reader.use { it.readText() }
            val resp = gson.fromJson(respJson, CloudSyncResponse::class.java) ?: return@withContext false
            if (!resp.ok) return@withContext false

            // The sequence only moves forward, so a response with an older latestSeq does not
            // rewind it.
            if (resp.latestSeq > lastCloudSeqSeen) lastCloudSeqSeen = resp.latestSeq

            // A main reports the live remote as a discovered peer, stamped with the relay
            // transport label and the time of receipt.
            if (!isRemoteRole && resp.remoteAlive && resp.remoteState != null) {
                onRemotePeerDiscovered?.invoke(resp.remoteState.copy(
                    copperLinkPeerLabel = "4G/Wi-Fi Code ($code)",
                    timestamp = System.currentTimeMillis()))
            }

            // Inbox messages go through the same control handler as LAN messages; relay-delivered
            // ones carry no reply IP.
            val inbox = resp.inbox ?: emptyList()
            for (msg in inbox) {
                handleIncomingControlJson(msg, "4G/Wi-Fi Code ($code)", null)
            }

            // The remote treats any ok response as success, while the main succeeds only when a
            // remote is alive in the room.
            if (isRemoteRole) resp.ok else resp.remoteAlive
        } catch (e: Exception) {
            // Re-enqueue not-yet-delivered messages so a mid-flight failure doesn't drop them.
            outboundMsgs.forEach { cloudOutboxQueue.offer(it) }
            false
        } finally {
            try { connection?.disconnect() } catch (ignored: Exception) {}
        }
    }

    /**
     * Moves the run onto the IO dispatcher and passes every argument by name to
     * runDualEndedQualificationBody.
     */
    suspend fun runDualEndedQualification(
        cableCategory: CableCategoryNvp,
        overrideNvpPercent: Float? = null,
        customProfileName: String? = null,
        customZeroTicks1G: Int? = null,
        customZeroTicksMultiGig: Int? = null,
        onProgress: (String) -> Unit
    ): TdrCableTestReport = withContext(Dispatchers.IO) {
        runDualEndedQualificationBody(
            overrideNvpPercent = overrideNvpPercent,
            cableCategory = cableCategory,
            customProfileName = customProfileName,
            onProgress = onProgress,
            customZeroTicks1G = customZeroTicks1G,
            customZeroTicksMultiGig = customZeroTicksMultiGig
        )
    }

    // Combines the main and remote TDR snapshots of a dual-phone test into one cable test report.
    internal fun synthesizeDualPhoneReport(
        stamp: String,
        localChipset: String,
        remoteLabel: String,
        remotePeer: SmartRemotePeerStatus?,
        syncVia: String,
        cableCategory: CableCategoryNvp,
        effectiveNvp: Float,
        customProfileName: String?,
        customZeroTicks1G: Int?,
        customZeroTicksMultiGig: Int?,
        localPreSnap: RealUsbAndConsoleEngine.UsbPhyRawSnapshot,
        remotePreSnap: RealUsbAndConsoleEngine.UsbPhyRawSnapshot?,
        mainTdrSnap: RealUsbAndConsoleEngine.UsbPhyRawSnapshot,
        remoteTdrSnap: RealUsbAndConsoleEngine.UsbPhyRawSnapshot?,
        bert: DualEndedBertSummary?
    ): TdrCableTestReport {
        // Snapshots are decoded with the link flag cleared
        val mainDecoded = TdrCableDiagnosticsEngine.buildReportFromUsbPhySnapshot(
            localChipset, "Main RJ45", mainTdrSnap.copy(phyLinkUp = false), cableCategory, effectiveNvp,
            customProfileName, customZeroTicks1G, customZeroTicksMultiGig
        )

        // The remote side is decoded only when its TDR snapshot reports connected, and it gets no
        // zero-tick overrides, unlike the main side.
        val remoteDecoded: TdrCableTestReport?
        if (remoteTdrSnap?.isConnected == true) {
            val rChipset = remotePeer?.otgAdapterChipset ?: "Remote USB-C PHY"
            remoteDecoded = TdrCableDiagnosticsEngine.buildReportFromUsbPhySnapshot(
                rChipset, remoteLabel, remoteTdrSnap.copy(phyLinkUp = false), cableCategory, effectiveNvp, customProfileName
            )
        } else {
            remoteDecoded = null
        }

        // ─── DUAL-ENDED ANALYSIS & 2-PAIR DOWNGRADE DETECTION ──────────────
        // If the cable is physically only wired for Pins 1-2 and 3-6 (Pairs A & B), but both adapters support 1G,
        // it negotiates 100BASE-TX (100Mbps). This is a common splice fault when pairs 4-5 (Blue) and 7-8 (Brown) are snapped/kinked!
        val isLinkPhysicallyAttached = localPreSnap.phyLinkUp
        // Link state and speed come only from the main phone's pre-test snapshot.
        val negotiatedSpeed = localPreSnap.speedMbps

        // Check adapter capabilities
        val localMaxSpeed = when (localPreSnap.productId) {
            0x8157 -> 5000
            0x8156 -> 2500
            0x815B -> 2500
            0x8152 -> 100
            else -> 1000
        }
        val remoteMaxSpeed = remotePeer?.otgAdapterMaxSpeedMbps ?: 1000
        // For example, local 2500 and remote 1000 give 1000. A remote value of 0, which means no
        // adapter, is treated as 1000.
        val maxCapability = minOf(localMaxSpeed, if (remoteMaxSpeed > 0) remoteMaxSpeed else 1000)

        // A downgrade needs a link, adapters rated for at least 1000 and a negotiated speed of 1
        // to 100. For example, 100 on 1000-capable adapters flags it, but 0 does not.
        val is2PairDowngrade = isLinkPhysicallyAttached && maxCapability >= 1000 && negotiatedSpeed in 1..100

        // ─── CROSSOVER CABLE DETECTION ─────────────────────────────────────
        // If Phone A and Phone B resolve identical Auto-MDIX states, the wire is a crossover cable.
        val localIsMdix = localPreSnap.isAutoMdixCrossover
        val remoteIsMdix = remotePreSnap?.isAutoMdixCrossover
        // Equal MDIX flags at both ends mark a crossed cable. The result is null when there is no
        // link or either flag is unknown.
        val isPhysicallyCrossed = if (isLinkPhysicallyAttached && localIsMdix != null && remoteIsMdix != null) {
            (localIsMdix == remoteIsMdix)
        } else null

        // The first matching case wins: no link, then crossed, then straight, then the local flag
        // alone when the remote one is unknown.
        val negotiatedMdixVerdict = when {
            !isLinkPhysicallyAttached -> "No Link (Dual-Ended TDR)"
            isPhysicallyCrossed == true -> "CROSSOVER (T568A↔T568B)"
            isPhysicallyCrossed == false -> "Straight (T568B↔T568B)"
            localIsMdix == true -> "Auto-MDIX Active"
            else -> "MDI Straight"
        }

        // ─── COMBINE PAIR-BY-PAIR DUAL-ENDED MEASUREMENTS ──────────────────
        val dualMeasurements = mutableListOf<DualEndedPairMeasurement>()
        val activePairs = mutableListOf<TdrWirePairResult>()
        val totalDistances = mutableListOf<Float>()

        // Always builds four pairs; missing decoded pairs fall back to null distances and
        // NOT_SUPPORTED health.
        for (i in 0 until 4) {
            val lp = mainDecoded.wirePairs.getOrNull(i)
            val rp = remoteDecoded?.wirePairs?.getOrNull(i)

            // The exact float length is preferred; otherwise the rounded integer length is used.
            val lDist: Float? = lp?.exactLengthMeters ?: lp?.lengthMeters?.toFloat()
            val rDist: Float? = rp?.exactLengthMeters ?: rp?.lengthMeters?.toFloat()

            val lHealth: TdrPairHealth = lp?.health ?: TdrPairHealth.NOT_SUPPORTED
            val rHealth: TdrPairHealth = rp?.health ?: TdrPairHealth.NOT_SUPPORTED
            val pairNum = i + 1

            // A pair is treated as working when the link is up and either the speed is at least
            // 1000 or it is pair 1 or 2. For example, on a 100M link pairs 3 and 4 take the fault
            // branch.
            if (isLinkPhysicallyAttached && (negotiatedSpeed >= 1000 || pairNum <= 2)) {
                // End-to-end pair is functional!
                // Check for "Ghost Echoes" (internal crimp points / hidden splices at <0.45m from PHY)
                val localEcho = if (lDist != null && lDist >= 0.45f && lHealth == TdrPairHealth.OPEN) lDist else null
                val remoteEcho = if (rDist != null && rDist >= 0.45f && rHealth == TdrPairHealth.OPEN) rDist else null
                val echoDistance = when {
                    // Two echoes are averaged to 0.1 m. For example, 23.4 and 23.9 average 23.65,
                    // ×10 = 236.5, rounds to 237, giving 23.7.
                    localEcho != null && remoteEcho != null -> ((localEcho + remoteEcho) / 2f * 10f).roundToInt() / 10f
                    localEcho != null -> localEcho
                    remoteEcho != null -> remoteEcho
                    else -> null
                }
                if (echoDistance != null) totalDistances.add(echoDistance)

                // Destination RJ45 pin mapping (Swap parallel pairs when crossover detected!)
                val pairPinTarget = when {
                    // A detected crossover swaps the far-end labels of pairs 1 and 2; pairs 3 and
                    // 4 keep theirs.
                    isPhysicallyCrossed == true -> {
                        if (pairNum == 1) "Pair B (3-6)"
                        else if (pairNum == 2) "Pair A (1-2)"
                        else when (pairNum) { 3 -> "Pair C (4-5)"; else -> "Pair D (7-8)" }
                    }
                    else -> {
                        when (pairNum) { 1 -> "Pair A (1-2)"; 2 -> "Pair B (3-6)"; 3 -> "Pair C (4-5)"; else -> "Pair D (7-8)" }
                    }
                }
                val faultNarrative = buildString {
                    if (isPhysicallyCrossed == true && pairNum <= 2) append("Crossed 1–2 ↔ 3–6 (T568A/B mismatch) • ")
                    else append("End-to-End Verified • ")
                    if (echoDistance != null) append("Length ${String.format(Locale.UK, "%.1fm", echoDistance)}")
                    else append("100 Ω Terminated (${negotiatedSpeed}M)")
                }
                // In the working branch both ends are recorded as NORMAL_TERMINATED whatever the
                // decoded health said.
                dualMeasurements.add(DualEndedPairMeasurement(pairNum, "${lp?.pairLabel ?: "Pair"} (${lp?.pinsLabel ?: ""})", TdrPairHealth.NORMAL_TERMINATED, localEcho, TdrPairHealth.NORMAL_TERMINATED, remoteEcho, echoDistance, faultNarrative))

                activePairs.add(TdrWirePairResult(pairNum, lp?.pairLabel ?: "Pair $pairNum", lp?.pinsLabel ?: "", lp?.t568bColors ?: "", lp?.roleLabel ?: "", TdrPairHealth.NORMAL_TERMINATED, echoDistance?.roundToInt(), echoDistance, remotePairLabel = pairPinTarget, detailNote = faultNarrative))
            } else {
                // Physical fault or unused pair (Pairs 3/4 on 100M link)
                val dualPairHealth = when {
                    // SHORT at either end outranks CROSS_PAIR, and anything else counts as OPEN.
                    lHealth == TdrPairHealth.SHORT || rHealth == TdrPairHealth.SHORT -> TdrPairHealth.SHORT
                    lHealth == TdrPairHealth.CROSS_PAIR || rHealth == TdrPairHealth.CROSS_PAIR -> TdrPairHealth.CROSS_PAIR
                    else -> TdrPairHealth.OPEN
                }

                val dualFaultDistance = when {
                    // When either end is above 0.10 m, both distances are added and rounded to 0.1
                    // m. For example, 12.3 from Main and 7.6 from Remote give a 19.9 m span.
                    lDist != null && rDist != null && (lDist > 0.10f || rDist > 0.10f) -> ((lDist + rDist) * 10f).roundToInt() / 10f
                    lDist != null -> lDist
                    rDist != null -> rDist
                    else -> null
                }
                // Only spans over 0.10 m count toward the overall length.
                if (dualFaultDistance != null && dualFaultDistance > 0.10f) totalDistances.add(dualFaultDistance)

                val faultNarrative = buildString {
                    append("${dualPairHealth.badgeLabel}: ")
                    if (lDist != null && rDist != null) {
                        append("${String.format(Locale.UK, "%.1fm", lDist)} from Main • ")
                        append("${String.format(Locale.UK, "%.1fm", rDist)} from Remote")
                        if (dualFaultDistance != null) {
                            append(" (Span ≈ ${String.format(Locale.UK, "%.1fm", dualFaultDistance)})")
                        }
                    } else if (lDist != null) {
                        append("${String.format(Locale.UK, "%.1fm", lDist)} from Main")
                    } else if (rDist != null) {
                        append("${String.format(Locale.UK, "%.1fm", rDist)} from Remote")
                    } else {
                        append("No continuity")
                    }
                }

                // In the fault branch a NORMAL_TERMINATED health at either end is reported as
                // OPEN.
                dualMeasurements.add(DualEndedPairMeasurement(pairNum, "${lp?.pairLabel ?: "Pair"} (${lp?.pinsLabel ?: ""})", lHealth.takeIf { it != TdrPairHealth.NORMAL_TERMINATED } ?: TdrPairHealth.OPEN, lDist, rHealth.takeIf { it != TdrPairHealth.NORMAL_TERMINATED } ?: TdrPairHealth.OPEN, rDist, dualFaultDistance, faultNarrative))

                // The far-end label shows the remote distance, or "Unterminated" when the remote
                // measured none.
                activePairs.add(TdrWirePairResult(pairNum, lp?.pairLabel ?: "Pair $pairNum", lp?.pinsLabel ?: "", lp?.t568bColors ?: "", lp?.roleLabel ?: "", dualPairHealth, lDist?.roundToInt(), lDist, remotePairLabel = if (rDist != null) "Rem @ ${String.format(Locale.UK, "%.1fm", rDist)}" else "Unterminated", detailNote = faultNarrative))
            }
        }

        // Longest measured span across all pairs
        val finalCombinedDistance: Float? = if (totalDistances.isNotEmpty()) {
            (totalDistances.maxOrNull() ?: 0f).let { ((it) * 10f).roundToInt() / 10f }
        } else null

        // Overall Verdict Determination
        val isBertClean = bert?.copperStreamClean == false
        // isBertClean is true only when a BERT summary exists and copperStreamClean is false; with
        // no BERT it stays false. A crossover gives a WARN status but still leaves the cable
        // unqualified.
        val isPhysicallyQualified = isLinkPhysicallyAttached && !is2PairDowngrade && !isBertClean && isPhysicallyCrossed != true
        // The first match wins, so a missing link is reported before a downgrade, BERT errors or a
        // crossover.
        val finalStatus: String = when {
            !isLinkPhysicallyAttached -> "FAIL • CABLE OPEN / SEVERED (DUAL-END TDR${if (finalCombinedDistance != null) " • SPAN ≈ ${String.format(Locale.UK, "%.1fm", finalCombinedDistance)}" else ""})"
            is2PairDowngrade -> "FAIL • 2-PAIR DOWNGRADE (${negotiatedSpeed}M ON ${maxCapability}M ADAPTERS)"
            isBertClean -> "FAIL • L2 BERT / CROSSTALK ERRORS (SPLIT PAIR SUSPECT)"
            isPhysicallyCrossed == true -> "WARN • CROSSOVER CABLE DETECTED (T568A ↔ T568B)"
            else -> "PASS • ${negotiatedSpeed}M DUAL-ENDED QUALIFIED (0 BERT ERRORS)"
        }

        // The summary's branches follow the same order as finalStatus.
        val combinedSummary = buildString {
            append("Qualified between Phone A ($localChipset) and Remote '$remoteLabel' (${remotePeer?.otgAdapterChipset ?: "USB-C PHY"}) via $syncVia. ")
            if (!isLinkPhysicallyAttached) {
                append("No Ethernet link established — Dual-Ended TDR measured distance to fault from BOTH ends independently.")
            } else if (is2PairDowngrade) {
                append("Both adapters support ${maxCapability}M, but copper link downgraded to ${negotiatedSpeed}M — inspect Pairs 4–5 (Blue) & 7–8 (Brown) below!")
            } else if (isBertClean) {
                append("Bidirectional L2 BERT detected bit/idle errors (BitErr=${bert?.crcErrors}, IdleErr Δ=${(bert?.localIdleDelta ?: 0) + (bert?.remoteIdleDelta ?: 0)}) — check for split pairs, untwisted kinks, or EMI.")
            } else if (isPhysicallyCrossed == true) {
                append("Both PHYs resolved identical MDI states, proving Pairs 1–2 and 3–6 physically cross inside the cable (one end T568A, other end T568B).")
            } else {
                append("Proven straight-through 4-pair wiremap with 0 BERT bit/symbol errors")
                if (bert?.roundTripTimeMs != null) append(" and ${bert.roundTripTimeMs} ms hardware copper RTT")
                append(".")
            }
        }

        // The BERT line shows received over sent frames in each direction, and it is stored in the
        // report's psePowerClassText field.
        val bertLine = buildString {
            append("Sync: $syncVia")
            if (bert != null) {
                append(" • BERT: ${bert.remoteRxFrames}/${bert.localSentFrames} A→B, ${bert.localRxFrames}/${bert.remoteSentFrames} B→A")
                append(" • BitErr=${bert.crcErrors} • IdleΔ=${bert.localIdleDelta + bert.remoteIdleDelta}")
                if (bert.roundTripTimeMs != null) append(" • RTT=${bert.roundTripTimeMs}ms")
            }
        }

        // Assemble combined Raw dump blocks for both endpoints!
        val combinedRawAt = buildString {
            // The raw dump holds each phone's pre-test link line followed by its TDR register
            // dump.
            append("=== PHONE A (MAIN TESTER — $localChipset) ===\n")
            append("Pre-Test Link: ${if (localPreSnap.phyLinkUp) "UP (${localPreSnap.speedMbps}M, AutoMDIX=${localPreSnap.isAutoMdixCrossover})" else "DOWN"}\n")
            append(mainTdrSnap.rawRegisterDump).append("\n\n")

            append("=== PHONE B (SMART REMOTE — '$remoteLabel' • ${remotePeer?.phoneModel ?: ""}) ===\n")
            if (remotePreSnap != null) append("Pre-Test Link: ${if (remotePreSnap.phyLinkUp) "UP (${remotePreSnap.speedMbps}M, AutoMDIX=${remotePreSnap.isAutoMdixCrossover})" else "DOWN"}\n")
            if (remoteTdrSnap != null) {
                append(remoteTdrSnap.rawRegisterDump).append("\n")
            } else {
                append("Remote TDR snapshot timed out (verify USB permission on Phone B).\n")
            }
        }.trimEnd()

        // The length fields come from the longest span across all pairs, rounded to 0.1 m; both
        // are null when no pair produced a distance.
        return TdrCableTestReport(
            reportId = UUID.randomUUID().toString(),
            timestamp = stamp,
            executionMode = TdrExecutionMode.DUAL_PHONE_REMOTE,
            targetAdapterName = "Phone A ↔ $remoteLabel",
            remoteEndpointLabel = remoteLabel,
            cableCategory = cableCategory,
            physicallyQualified = isPhysicallyQualified,
            overallStatus = finalStatus,
            summaryText = combinedSummary,
            linkSpeedText = if (isLinkPhysicallyAttached) "${negotiatedSpeed} Mbps ${if (localPreSnap.fullDuplex) "Full" else "Half"}" else "Link DOWN (0M)",
            autoMdixCrossoverText = negotiatedMdixVerdict,
            psePowerClassText = bertLine,
            estimatedLengthMeters = finalCombinedDistance?.roundToInt(),
            exactLengthMeters = finalCombinedDistance,
            wirePairs = activePairs,
            rawRegisterDump = combinedRawAt,
            customProfileName = customProfileName,
            appliedNvpFraction = effectiveNvp,
            remotePeerLabel = remoteLabel,
            dualEndedBert = bert,
            dualEndedMeasurements = dualMeasurements
        )
    }



    /**
     * Relay POST body: afterSeq asks for inbox messages newer than the last sequence this side
     * processed.
     */
    private data class CloudSyncRequest(
        val afterSeq: Int,
        val state: SmartRemotePeerStatus? = null,
        val outbox: List<String> = emptyList()
    )

    /**
     * Relay reply: ok gates everything, latestSeq advances lastCloudSeqSeen, and a null inbox is
     * read as empty by the caller.
     */
    private data class CloudSyncResponse(
        val ok: Boolean = false,
        val remoteAlive: Boolean = false,
        val mainAlive: Boolean = false,
        val remoteState: SmartRemotePeerStatus? = null,
        val latestSeq: Int = 0,
        val inbox: List<String>? = null
    )

    /**
     * Wire format shared by all three channels. A msgId is generated per instance, and one
     * instance sent on several channels keeps it, so receivers can drop the extra copies.
     */
    data class ControlEnvelope(
        val msgId: String = UUID.randomUUID().toString().take(10),
        val type: String,
        val senderId: String,
        val roomCode: String = "",
        val requestId: String = "",
        val peerStatus: SmartRemotePeerStatus? = null,
        val phySnapshot: RealUsbAndConsoleEngine.UsbPhyRawSnapshot? = null,
        val bertRunId: Int = 0,
        val bertFrameCount: Int = 360,
        val bertPayloadBytes: Int = 1280,
        val bertTargetMac: String = "",
        val bertRxFrames: Int = 0,
        val bertBitErrors: Int = 0,
        val bertRemoteIdleDelta: Int = 0,
        val note: String = ""
    )
}

/** One TCP client of the Smart Remote: a JSON line in, handled like any control message, and the immediate reply back as a line. */
internal suspend fun handleSmartRemoteClient(client: Socket, engine: DualPhoneSmartRemoteEngine) = withContext(Dispatchers.IO) {
    // Handles one request per connection, with a 3 s read timeout; every failure is swallowed and
    // the socket is closed by use.
    try {
        client.use { sock ->
            sock.soTimeout = 3000
            val line = BufferedReader(InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8)).readLine() ?: return@use
            val request = try {
                // A line that fails to parse closes the connection without a reply.
                engine.gson.fromJson(line, DualPhoneSmartRemoteEngine.ControlEnvelope::class.java)
            } catch (_: Exception) {
                null
            } ?: return@use
            // The ack is built before the message is handled, so the answer written back does not
            // wait for the router's slower follow-up work.
            val ack = engine.buildImmediateAckIfApplicable(request)
            // The client's socket address becomes the reply IP hint, so later TCP sends go
            // straight to this client.
            engine.handleIncomingControlJson(line, "Wi-Fi LAN", sock.inetAddress.hostAddress)
            // Types with no immediate ack get no line back, and the client's readLine then returns
            // null.
            if (ack != null) {
                val writer = OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8)
                writer.write(engine.gson.toJson(ack) + "\n")
                writer.flush()
            }
        }
    } catch (_: Exception) {
    }
}

/** The Main Tester's ear for Smart Remote beacons broadcast on the Wi-Fi LAN. */
internal suspend fun DualPhoneSmartRemoteEngine.runUdpDiscoveryListener() = withContext(Dispatchers.IO) {
    // Binds the shared port with address reuse; if binding fails, the listener just returns and
    // discovery falls back to the other channels.
    val socket = try {
        DatagramSocket(null).apply {
            reuseAddress = true
            broadcast = true
            // The 1 s receive timeout lets the loop check isActive regularly instead of blocking
            // until a datagram arrives.
            soTimeout = 1000
            bind(InetSocketAddress(DualPhoneSmartRemoteEngine.LAN_SYNC_PORT))
        }
    } catch (_: Exception) {
        return@withContext
    }
    activeUdpListenerSocket = socket
    // One 2048-byte buffer is reused for every datagram; a longer datagram is cut to fit, and its
    // JSON then fails to parse and is dropped.
    val buf = ByteArray(2048)
    try {
        while (isActive) {
            val pkt = DatagramPacket(buf, buf.size)
            try {
                socket.receive(pkt)
            } catch (_: java.net.SocketTimeoutException) {
                continue
            }
            // Each datagram is handled as one JSON message, with the sender's address as the reply
            // hint for later TCP sends.
            handleIncomingControlJson(String(pkt.data, 0, pkt.length, StandardCharsets.UTF_8), "Wi-Fi LAN", pkt.address.hostAddress)
        }
    } catch (_: Exception) {
    } finally {
        socket.close()
    }
}
