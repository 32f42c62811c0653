package uk.co.galravik.nettools.engine

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import uk.co.galravik.nettools.model.SmartRemotePeerStatus

class DualPhoneSmartRemoteEngine(
    context: Context,
    prefs: SharedPreferences
) {
    private val gson = Gson()
    
    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other loops.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val usbEngine = UsbHardwareEngine(context, prefs)
    private val rawUsbEngine = RealUsbAndConsoleEngine(context, prefs)

    companion object {
        private const val SMART_REMOTE_TCP_PORT = 41885

        private val BROADCAST_MAC = byteArrayOf(
            0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()
        )
    }

    @Volatile
    private var isSmartRemoteResponderRunning: Boolean = false
    private var activeServerSocket: ServerSocket? = null
    private var lastCloudSeqSeen: Int = 0
    private var remoteCloudSyncJob: Job? = null
    private var remoteResponderJob: Job? = null
    private var remoteTcpServerJob: Job? = null
    private var remoteUdpBeaconJob: Job? = null
    @Volatile
    private var activeSmartRemoteLabel: String = ""
    @Volatile
    private var activePairingCode: String = ""
    private val cloudOutboxQueue = ConcurrentLinkedQueue<String>()

    fun startSmartRemoteResponder(remoteLabel: String, pairingCode: String) {
        val safeLabel = remoteLabel.trim().ifBlank { "Wall Jack #1" }
        // Locale.US keeps uppercasing the same on every device locale. A blank code gets a freshly
        // generated one.
        val safeCode = pairingCode.trim().uppercase(Locale.US).ifBlank { generateFourDigitCode() }
        
        activeSmartRemoteLabel = safeLabel
        activePairingCode = safeCode

        // Label and code are stored before this check, so a second call while running only changes
        // what the next beacons carry; no extra loops start.
        if (isSmartRemoteResponderRunning) return
        isSmartRemoteResponderRunning = true
        // A fresh start resets the cloud sequence and drops queued outbox messages, so nothing
        // from a previous run is replayed.
        lastCloudSeqSeen = 0
        cloudOutboxQueue.clear()

        logRemoteEvent("Smart Remote '$safeLabel' started (Code: $safeCode)")

        // 1. Raw Copper L2 Discovery Beacon Pulse Loop
        remoteResponderJob = scope.launch {
            ensureCopperL2Ready(true)
            while (isActive && isSmartRemoteResponderRunning) {
                // Any failure skips this round's beacon and waits for the next pulse
                try {
                    val (_, dev) = findAttachedEthernetHardware()
                    if (dev != null && usbEngine.hasUsbPermission(dev) && !rawUsbEngine.isStaticIpEngineRunning()) {
                        ensureCopperL2Ready(true)
                    }

                    val beacon = ControlEnvelope(
                        kind = "BEACON",
                        sourcePeerId = getLocalPeerId(),
                        pairingCode = getActivePairingCode(),
                        status = buildCurrentLocalStatus("Copper L2")
                    )
                    sendControlOverCopper(beacon, BROADCAST_MAC)
                } catch (_: Exception) {}
                delay(850)
            }
        }

        // 2. TCP Socket Receiver Listener for remote clients
        remoteTcpServerJob = scope.launch {
            try {
                val srv = ServerSocket()
                // Set before bind so a restart can rebind the port while old connections are still
                // closing.
                srv.reuseAddress = true
                srv.bind(InetSocketAddress(SMART_REMOTE_TCP_PORT))
                activeServerSocket = srv

                while (isActive && isSmartRemoteResponderRunning) {
                    // accept() blocks, so the running flag is only rechecked after a client
                    // connects. Closing activeServerSocket makes accept() throw, which ends this
                    // loop.
                    val client = srv.accept()
                    // Each client runs in its own child coroutine so the accept loop keeps taking
                    // new connections.
                    launch { handleSmartRemoteClient(client, this@DualPhoneSmartRemoteEngine) }
                }
            } catch (_: Exception) {
            }
        }

        // 3. LAN UDP Subnet Broadcast Discovery Beacon Pulse Loop
        remoteUdpBeaconJob = scope.launch {
            var socket: DatagramSocket? = null
            try {
                // Created unbound so reuseAddress and broadcast are set first; send() binds it to
                // an ephemeral port.
                socket = DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                }
                while (isActive && isSmartRemoteResponderRunning) {
                    val localIp = resolveLocalWifiIpv4()
                    // With no Wi-Fi IPv4 address the round sends nothing but still waits for the
                    // next interval.
                    if (localIp.isNotBlank()) {
                        val beacon = ControlEnvelope(
                            kind = "BEACON",
                            sourcePeerId = getLocalPeerId(),
                            pairingCode = getActivePairingCode(),
                            status = buildCurrentLocalStatus("Wi-Fi LAN")
                        )
                        val bytes = gson.toJson(beacon).toByteArray(StandardCharsets.UTF_8)
                        // Beacons over 1400 bytes are skipped rather than sent, keeping each one
                        // inside a single datagram.
                        if (bytes.size <= 1400) {
                            try {
                                val pkt = DatagramPacket(
                                    bytes, bytes.size,
                                    InetAddress.getByName("255.255.255.255"), SMART_REMOTE_TCP_PORT
                                )
                                socket.send(pkt)
                            } catch (_: Exception) {}
                        }
                    }
                    delay(1400L)
                }
            } catch (_: Exception) {
            } finally {
                // Runs on cancellation too, so the socket is released when the loop stops.
                try { socket?.close() } catch (_: Exception) {}
            }
        }

        // 4. Cloud relay sync loop for pairing by code over 4G/Wi-Fi
        remoteCloudSyncJob = scope.launch {
            while (isActive && isSmartRemoteResponderRunning) {
                try {
                    val localStatus = buildCurrentLocalStatus("4G/Wi-Fi Code")
                    syncWithCloudRelay(true, localStatus)
                } catch (_: Exception) {}
                delay(950)
            }
        }
    }

}
