package uk.co.galravik.nettools.engine

import java.util.UUID
import uk.co.galravik.nettools.model.SmartRemotePeerStatus

class DualPhoneSmartRemoteEngine {
    companion object

    private data class CloudSyncRequest(
        val afterSeq: Int,
        val state: SmartRemotePeerStatus? = null,
        val outbox: List<String> = emptyList()
    )

    /**
     * Every field has a default, so a reply without ok reads as failure.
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
     * msgId defaults to the first 10 characters of a random UUID, hyphen included. The default
     * BERT run sends 360 frames of 1280 bytes, or 460,800 payload bytes.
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
