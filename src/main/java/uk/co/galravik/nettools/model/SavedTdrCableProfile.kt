/*
 * Holds a saved cable profile and formats its NVP percentage for display.
 */
package uk.co.galravik.nettools.model

import java.util.Locale
import kotlin.math.abs

data class SavedTdrCableProfile(
    val id: String,
    val name: String,
    val baseCategory: CableCategoryNvp = CableCategoryNvp.CAT6,
    val nvpPercent: Float,
    val calibratedRefMeters: Float? = null,
    val updatedAt: String = ""
) {
    /**
     * Values within 0.05 of a whole number drop decimals, so 66.02 shows 66% and 66.3 shows 66.3%.
     */
    val formattedNvp: String
        get() = if (abs(nvpPercent - kotlin.math.round(nvpPercent)) < 0.05f) "%.0f%%".format(Locale.UK, nvpPercent) else "%.1f%%".format(Locale.UK, nvpPercent)
}
