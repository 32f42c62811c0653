package uk.co.galravik.nettools.model

data class DualEndedPairMeasurement(
    val pairNumber: Int,
    val label: String,
    val localHealth: TdrPairHealth,
    val localDistanceMeters: Float?,
    val remoteHealth: TdrPairHealth,
    val remoteDistanceMeters: Float?,
    val combinedDistanceMeters: Float?,
    val narrative: String
)
