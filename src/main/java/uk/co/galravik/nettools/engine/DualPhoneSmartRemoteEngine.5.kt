package uk.co.galravik.nettools.engine

import java.net.ServerSocket
import kotlinx.coroutines.Job

class DualPhoneSmartRemoteEngine {

    private var activeServerSocket: ServerSocket? = null
    @Volatile private var isSmartRemoteResponderRunning = false
    private var remoteCloudSyncJob: Job? = null
    private var remoteResponderJob: Job? = null
    private var remoteTcpServerJob: Job? = null
    private var remoteUdpBeaconJob: Job? = null
    private val usbEngine: UsbHardwareEngine
    internal val rawUsbEngine: RealUsbAndConsoleEngine
    private val localPeerId: String
    @Volatile private var activePairingCode: String? = null

    fun stopSmartRemoteResponder() {
        // Cleared before the jobs are cancelled, so code polling this flag sees the stop.
        isSmartRemoteResponderRunning = false
        remoteResponderJob?.cancel()
        remoteTcpServerJob?.cancel()
        remoteUdpBeaconJob?.cancel()
        remoteCloudSyncJob?.cancel()

        // Closing also ends any accept blocked on this socket; close failures are ignored so the
        // rest of the teardown still runs.
        try { activeServerSocket?.close() } catch (_: Exception) {}
        activeServerSocket = null
        // Stop the copper daemon only if the Smart Remote responder started it.
        stopTempCopperDaemonIfOwned()
        logRemoteEvent("Smart Remote stopped")
    }

    // Answers status queries and dual TDR requests right away; other request types get no ack here.
    internal suspend fun buildImmediateAckIfApplicable(req: ControlEnvelope): ControlEnvelope? {
        return when(req.type) {
            "QUERY_STATUS" -> {
                val (_, ethDev) = findAttachedEthernetHardware()
                // PHY diagnostics are read only with USB permission; without it, or with no
                // adapter, usbDiagnostics is null.
                val diag = if (ethDev != null && usbEngine.hasUsbPermission(ethDev)) {
                    rawUsbEngine.readUsbAdapterPhyDiagnostics(ethDev, false)
                } else null
                // requestId is echoed so the requester can match this reply.
                ControlEnvelope(type = "STATUS_REPLY", peerId = localPeerId, pairingCode = activePairingCode, requestId = req.requestId, localStatus = buildCurrentLocalStatus("Wi-Fi LAN"), usbDiagnostics = diag)
            }
            "EXECUTE_DUAL_TDR" -> {
                ControlEnvelope(type = "ACK_DUAL_TDR", peerId = localPeerId, pairingCode = activePairingCode, requestId = req.requestId, localStatus = buildCurrentLocalStatus("Wi-Fi LAN"))
            }
            else -> null
        }
    }
}
