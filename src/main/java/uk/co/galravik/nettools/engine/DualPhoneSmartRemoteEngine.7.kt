package uk.co.galravik.nettools.engine

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.net.DatagramSocket
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DualPhoneSmartRemoteEngine(private val context: Context) {

    private val usbEngine = UsbHardwareEngine(context)
    private val rawUsbEngine = RealUsbAndConsoleEngine(context)
    private val scope = CoroutineScope(SupervisorJob())
    private val gson = Gson()

    // Identity properties
    val localPeerId: String = UUID.randomUUID().toString()

    @Volatile
    var activePairingCode: String = ""
        private set

    @Volatile
    private var isSmartRemoteResponderRunning = false

    private var lastCloudSeqSeen = 0

    private var mainDiscoveryJob: Job? = null

    internal var activeUdpListenerSocket: DatagramSocket? = null

    private val pendingReplies = ConcurrentHashMap<String, CompletableDeferred<ControlEnvelope>>()

    // ========================================================================
    // TESTER SIDE
    // ========================================================================

    /**
     * Main Tester Side: keeps the Copper/L2 link, cloud relay and manual Wi-Fi probes alive
     * while waiting for the Smart Remote peer.
     */
    fun startMainTesterDiscoveryListener(pairingCode: String) {
        // While the responder role is active, this phone does not start the tester role.
        if (isSmartRemoteResponderRunning) return
        // The code is stored before the already-running check, so calling again with a new code
        // changes what the running loop sends without starting a second loop.
        activePairingCode = pairingCode.trim().uppercase(Locale.US)
        if (mainDiscoveryJob?.isActive == true) return

        mainDiscoveryJob = scope.launch {
            ensureCopperL2Ready(false)
            // Continuous keep-alive: re-assert Copper/L2, cloud relay and manual Wi-Fi probe every ~1.1s.
            val udpJob = launch { runUdpDiscoveryListener() } // separate UDP listener loop
            // The loop also ends once the responder starts, and the UDP child job is then
            // cancelled.
            while (isActive && !isSmartRemoteResponderRunning) {
                val (_, ethDev) = findAttachedEthernetHardware()
                // Copper/L2 setup is only re-asserted when USB permission exists and no live tap
                // callback is attached.
                if (ethDev != null && usbEngine.hasUsbPermission(ethDev) && rawUsbEngine.liveSmartRemoteTapCallback == null) {
                    ensureCopperL2Ready(false)
                }
                // 4G / Wi-Fi relay sync when a pairing code of usable length is set
                if (activePairingCode.trim().length in 4..8) {
                    syncWithCloudRelay(false, null)
                }
                // Direct status probe when a manual Wi-Fi address is set
                if (manualRemoteWifiIp.trim().contains(".")) {
                    val probe = ControlEnvelope(
                        type = "QUERY_STATUS",
                        senderId = localPeerId,
                        pairingCode = activePairingCode,
                        requestId = "probe-${UUID.randomUUID().toString().take(6)}"
                    )
                    sendTcpOneShot(manualRemoteWifiIp.trim(), gson.toJson(probe))
                }
                delay(1100L)
            }
            udpJob.cancel()
        }
    }

    fun stopMainTesterDiscoveryListener() {
        mainDiscoveryJob?.cancel()
        mainDiscoveryJob = null
        try {
            activeUdpListenerSocket?.close()
        } catch (_: Exception) {}
        activeUdpListenerSocket = null
        // Clean up any temporary Copper L2 daemon we started for discovery
        if (!isSmartRemoteResponderRunning) {
            // Skipped while the responder runs, since that role may still need the daemon.
            stopTempCopperDaemonIfOwned()
        }
    }

    /**
     * Public one-shot cloud pairing with the given code.
     */
    suspend fun pairByCloudCodeOnce(code: String): Boolean {
        val c = code.trim().uppercase(Locale.US)
        activePairingCode = c
        // Without this reset, a sequence number seen under an earlier code could cause the next
        // message to be skipped.
        lastCloudSeqSeen = 0 // reset so the next relay message is always processed
        return syncWithCloudRelay(false, null)
    }

    /**
     * Sends JACK_ID_BUZZ to the remote phone over all channels and waits for its acknowledgement.
     */
    suspend fun buzzRemotePhone(mainLabel: String = "Main Tester"): Pair<Boolean, String> {
        val reqId = "buzz-${UUID.randomUUID().toString().take(8)}"
        val deferred = CompletableDeferred<ControlEnvelope>()
        // Registered before sending so that a reply arriving before the await still completes this
        // deferred.
        pendingReplies[reqId] = deferred

        val req = ControlEnvelope(
            type = "JACK_ID_BUZZ",
            senderId = localPeerId,
            pairingCode = activePairingCode,
            requestId = reqId,
            note = mainLabel
        )

        sendControlToPeerAllChannels(req)

        val ack = withTimeoutOrNull(3200L) { deferred.await() }
        // Removed after both an ack and a timeout, so a reply arriving after 3.2 s finds no entry.
        pendingReplies.remove(reqId)

        return if (ack != null) {
            playJackIdChimeAndVibrate()
            Pair(true, "✔ Remote '${ack.note.ifBlank{"Smart Remote"}}' chimed & flashed!")
        } else {
            Pair(false, "No response from Smart Remote — verify Remote Mode is running on Phone B (via Copper, Wi-Fi, or 4G Code).")
        }
    }

}
