package uk.co.galravik.nettools.model

/**
 * A phone's state as the other phone sees it. Every field has a default so Gson can build it from
 * a partial payload. copperLinkPeerLabel carries the transport the status came over.
 */
data class SmartRemotePeerStatus(
    val peerId: String = "",
    val label: String = "",
    val phoneModel: String = "",
    val otgAdapterChipset: String = "",
    val otgAdapterMaxSpeedMbps: Int = 0,
    val adapterLinkUp: Boolean = false,
    val adapterSpeedMbps: Int = 0,
    val adapterCrossoverDetect: Boolean? = null,
    val copperLinkPeerLabel: String? = null,
    val resolvedIp: String = "",
    val macAddress: String? = null,
    val timestamp: Long = 0L
)
