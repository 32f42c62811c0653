package uk.co.galravik.nettools.model

enum class TdrPairHealth(val badgeLabel: String) {
    NORMAL_TERMINATED("OK"),
    OPEN("OPEN"),
    SHORT("SHORT"),
    CROSS_PAIR("CROSSTALK"),
    NOT_SUPPORTED("N/A")
}
