package uk.co.galravik.nettools.model

/** One wall jack checked on site, as the audit report lists it. */
data class WallJackAuditEntry(
    val timestamp: String,
    val siteName: String,
    val buildingFloor: String,
    val roomNumber: String,
    val jackId: String,
    val switchHostname: String,
    val switchPort: String,
    val portDescription: String,
    val nativeVlan: String,
    val voiceVlan: Int?,
    val assignedIp: String,
    val adapterMacUsed: String,
    val gatewayPingMs: String,
    val cableLengthMeters: String,
    val passed: Boolean,
    val notes: String
)
