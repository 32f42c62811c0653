package uk.co.galravik.nettools.model

/** Bit-error test counters from both ends of a two-phone run; measuredAdapterG is the rate in Mbps. */
data class DualEndedBertSummary(
    val localSentFrames: Int,
    val remoteRxFrames: Int,
    val remoteSentFrames: Int,
    val localRxFrames: Int,
    val crcErrors: Int,
    val localIdleDelta: Int,
    val remoteIdleDelta: Int,
    val roundTripTimeMs: Float?,
    val measuredAdapterG: Float,
    val copperStreamClean: Boolean
)
