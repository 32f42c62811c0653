package uk.co.galravik.nettools.model

/** The switch port the adapter is patched into, as its CDP, LLDP or STP frames describe it. */
data class DiscoveryNeighbor(
    val protocol: String,
    val deviceId: String,
    val portId: String = "",
    val platform: String = "",
    val managementIp: String = "",
    val nativeVlan: Int? = null,
    val voiceVlan: Int? = null,
    /** Source MAC of the neighbour's frames, the address IP & MAC can clone. */
    val macAddress: String = ""
)
