package uk.co.galravik.nettools.engine

import android.content.Context
import android.hardware.usb.UsbDevice
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.galravik.nettools.model.SmartRemotePeerStatus

class DualPhoneSmartRemoteEngine(
    private val context: Context,
    private val usbEngine: UsbHardwareEngine,
    internal val rawUsbEngine: RealUsbAndConsoleEngine
) {
    companion object {
        private const val CLOUD_RELAY_URL = "https://relay.example/nettools_remote.php"
        
        const val ETHERTYPE_NXFD = 0x88B5
        const val LAN_SYNC_PORT = 41885
        private val MAGIC_BYTES = byteArrayOf('N'.code.toByte(), 'X'.code.toByte(), 'F'.code.toByte(), 'D'.code.toByte())
        private val BROADCAST_MAC = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
        
        private const val FRAME_JSON_CONTROL: Byte = 0x01
        private const val FRAME_BERT_M2R: Byte = 0x02
        private const val FRAME_BERT_R2M: Byte = 0x03
        private const val FRAME_WIRE_PING_REQ: Byte = 0x04
        private const val FRAME_WIRE_PING_REPLY: Byte = 0x05
    }

    internal val gson = Gson()
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    @Volatile var isSmartRemoteResponderRunning = false; private set
    private var mainDiscoveryJob: kotlinx.coroutines.Job? = null
    private var remoteResponderJob: kotlinx.coroutines.Job? = null
    private var remoteCloudSyncJob: kotlinx.coroutines.Job? = null
    private var remoteTcpServerJob: kotlinx.coroutines.Job? = null
    private var remoteUdpBeaconJob: kotlinx.coroutines.Job? = null
    @Volatile private var startedTempCopperDaemon = false
    internal var activeUdpListenerSocket: java.net.DatagramSocket? = null
    private var activeServerSocket: java.net.ServerSocket? = null
    private var lastCloudSeqSeen = 0

    @Volatile private var lastKnownPeerLanIp = ""
    @Volatile internal var lastKnownPeerCopperMac: ByteArray? = null

    var onRemotePeerDiscovered: ((SmartRemotePeerStatus) -> Unit)? = null
    var onRemoteActivityLog: ((String) -> Unit)? = null
    var onJackIdBuzzTriggered: ((String) -> Unit)? = null
    
    /**
     * "nxfd-" plus the first six characters of a random UUID, e.g. "nxfd-3f9a1c".
     */
    val localPeerId: String = "nxfd-" + java.util.UUID.randomUUID().toString().take(6)
    private val seenMsgIds = java.util.concurrent.ConcurrentHashMap<String, Long>()

    @Volatile var activeSmartRemoteLabel: String = "Wall Jack #1"
    @Volatile var activePairingCode: String = generateFourDigitCode()
    @Volatile var manualRemoteWifiIp: String = "" 
    private val cloudOutboxQueue = ConcurrentLinkedQueue<String>()
    
    internal val pendingReplies = ConcurrentHashMap<String, CompletableDeferred<ControlEnvelope>>()
    private val pendingWirePings = ConcurrentHashMap<Int, Pair<Long, CompletableDeferred<Float>>>()
    /**
     * Wire ping sequence numbers start at 1.
     */
    private val wirePingSeqGen = AtomicInteger(1)
    @Volatile private var remoteBaselineIdleErrors: Int = 0
    @Volatile internal var activeBertRunId: Int = 0
    internal val bertRxFrameCount = AtomicInteger(0)
    internal val bertPayloadBitErrors = AtomicInteger(0)

    // Generates a random 4-digit pairing code.
    fun generateFourDigitCode(): String {
        // The range is inclusive, so the code is always four digits with no leading zero.
        return (1000..9999).random().toString()
    }

    // Appends a time-stamped activity event to the UI log.
    private fun logRemoteEvent(msg: String) {
        val time = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.UK).format(java.util.Date())
        onRemoteActivityLog?.invoke("[$time] $msg")
    }

    // Plays a short tone and a two-pulse vibration.
    fun playJackIdChimeAndVibrate() {
        var localToneGen: android.media.ToneGenerator? = null
        try {
            localToneGen = android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 95)
            localToneGen.startTone(android.media.ToneGenerator.TONE_PROP_BEEP2, 380)
            // The generator is released 450 ms later, after the 380 ms tone. The release sits in
            // finally, so it still runs if the scope is cancelled.
            scope.launch {
                try {
                    delay(450)
                } finally {
                    localToneGen?.release()
                }
            }
        } catch (_: Exception) { }

        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator
            if (vibrator != null && vibrator.hasVibrator()) {
                // The pattern is 0 ms wait, 180 ms on, 90 ms off, then 220 ms on. The -1 means it
                // does not repeat.
                val timings = longArrayOf(0, 180, 90, 220)
                vibrator.vibrate(android.os.VibrationEffect.createWaveform(timings, -1))
            }
        } catch (_: Throwable) { }
    }

    // Returns the first attached USB device that is not a serial console cable.
    internal fun findAttachedEthernetHardware(): Pair<DetectedUsbHardware?, UsbDevice?> {
        // When no suitable device is attached, both halves of the pair are null.
        val hardware = usbEngine.scanAttachedUsbHardware().firstOrNull { !it.isSerialConsoleCable }
        return Pair(hardware, hardware?.usbDevice)
    }

    // Waits for USB permission, hooks the raw frame tap and, if no static IP engine
    // is running yet, starts a temporary link-local one on the adapter.
    internal suspend fun ensureCopperL2Ready(isRemoteRole: Boolean): UsbDevice? {
        val (_, ethDev) = findAttachedEthernetHardware()
        if (ethDev == null) return null

        if (!usbEngine.hasUsbPermission(ethDev)) {
            usbEngine.requestUsbPermission(ethDev)
            // Polls up to 35 times at 250 ms, about 8.75 s in all, for the user to grant access.
            // The check after the loop covers a grant that arrives on the last poll.
            for (i in 0..34) {
                delay(250)
                if (usbEngine.hasUsbPermission(ethDev)) break
            }
            if (!usbEngine.hasUsbPermission(ethDev)) return null
        }

        // The tap is hooked whether or not this class owns the daemon. Stopping always clears it.
        rawUsbEngine.setLiveSmartRemoteTapCallback { frame -> handleIncomingRawCopperFrame(frame) }

        if (!rawUsbEngine.isStaticIpEngineRunning()) {
            // Set before the daemon starts, so that stopTempCopperDaemonIfOwned tears down only a
            // daemon this class started. A static IP engine that is already running is left alone.
            startedTempCopperDaemon = true
            val octet = if (isRemoteRole) 2 else 1
            val randomHex = String.format(java.util.Locale.US, "%02X", (10..240).random())
            // For the remote role this gives "02:4E:58:B2:02:xx", where xx is random from 0A to
            // F0. The leading 02 marks a locally administered unicast address.
            val macStr = "02:4E:58:${if (isRemoteRole) "B2" else "A1"}:${String.format(java.util.Locale.US, "%02X", octet)}:$randomHex"
            rawUsbEngine.startUsbStaticIpDaemon(
                dev = ethDev,
                staticIpStr = "169.254.88.$octet",
                cidr = 16,
                gatewayIpStr = "0.0.0.0",
                sniffedMacStr = macStr
            )
            // A fixed 280 ms pause after starting the daemon, before the device is returned to the
            // caller.
            delay(280)
        }
        return ethDev
    }

    private fun stopTempCopperDaemonIfOwned() {
        // The callback is cleared on every call, but the daemon is stopped only when owned.
        // Because the flag is reset first, a second call leaves the daemon alone.
        rawUsbEngine.setLiveSmartRemoteTapCallback(null)
        if (startedTempCopperDaemon) {
            startedTempCopperDaemon = false
            rawUsbEngine.stopUsbStaticIpDaemon(forceClearUsbCacheAfterReset = true)
        }
    }

    // Returns the IPv4 address of the first Wi-Fi, hotspot or tethering interface.
    private fun resolveLocalWifiIpv4(): String {
        try {
            val ifaces = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces() ?: return "")
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                val lower = iface.name.lowercase(java.util.Locale.US)
                // Only interfaces named with these prefixes count. The first up, non-loopback one
                // with an IPv4 address wins, and "" is returned when none match or on error.
                if (!lower.startsWith("wlan") && !lower.startsWith("ap") && !lower.startsWith("swlan") && !lower.startsWith("rndis")) continue
                val addrs = java.util.Collections.list(iface.inetAddresses)
                for (addr in addrs) {
                    if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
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
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return null
            val networks = cm.allNetworks
            // Wi-Fi is preferred over cellular, and either must report INTERNET capability.
            // Returns null when neither does or on error.
            return networks.firstOrNull { net ->
                val caps = cm.getNetworkCapabilities(net)
                caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } ?: networks.firstOrNull { net ->
                val caps = cm.getNetworkCapabilities(net)
                caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        } catch (_: Exception) { return null }
    }


}
