package uk.co.galravik.nettools.model

/**
 * Nominal velocity of propagation per cable category, as a percent of c. TDR distances scale with
 * it, so a wrong category moves every fault reading.
 */
enum class CableCategoryNvp(val label: String, val nvpPercent: Float) {
    CAT5E("Cat 5e", 69f),
    CAT6("Cat 6", 68f),
    CAT6A("Cat 6A", 67f),
    CAT7("Cat 7", 76f),
    CAT8("Cat 8", 80f)
}
