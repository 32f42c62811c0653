package uk.co.galravik.nettools.model

/** One cable test result. appliedNvpFraction holds the NVP percent the distances were computed with. */
data class TdrCableTestReport(
    val reportId: String,
    val timestamp: String,
    val executionMode: TdrExecutionMode,
    val targetAdapterName: String,
    val remoteEndpointLabel: String = "",
    val cableCategory: CableCategoryNvp,
    val physicallyQualified: Boolean,
    val overallStatus: String,
    val summaryText: String,
    val linkSpeedText: String,
    val autoMdixCrossoverText: String = "",
    val psePowerClassText: String = "",
    val estimatedLengthMeters: Int? = null,
    val exactLengthMeters: Float? = null,
    val wirePairs: List<TdrWirePairResult> = emptyList(),
    val rawRegisterDump: String = "",
    val customProfileName: String? = null,
    val appliedNvpFraction: Float = cableCategory.nvpPercent,
    val remotePeerLabel: String = "",
    val dualEndedBert: DualEndedBertSummary? = null,
    val dualEndedMeasurements: List<DualEndedPairMeasurement> = emptyList(),
    val remotePeerReached: Boolean = false,
    val qualificationNote: String = "",
    val qualificationAdvisory: String = ""
)
