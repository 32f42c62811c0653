/*
 * Carries one wire pair's result: labels, health, optional lengths and accuracy in metres, and a
 * remote pair label defaulting to an em dash.
 */
package uk.co.galravik.nettools.model

data class TdrWirePairResult(
    val pairIndex: Int,
    val pairLabel: String,
    val pinsLabel: String,
    val t568bColors: String,
    val roleLabel: String,
    val health: TdrPairHealth,
    val lengthMeters: Int? = null,
    val exactLengthMeters: Float? = null,
    val accuracyMeters: Int? = null,
    val remotePairLabel: String = "\u2014",
    val detailNote: String = ""
)
