package uk.co.galravik.nettools.ui

import androidx.compose.runtime.Composer

/**
 * Like the 136 variant, but it adds qrWeight and allows a null query. All values are fixed when
 * the instance is built.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda142(
    @JvmField
    val `$items`: List<NeighbourItem>,
    @JvmField
    val `$filteredItems`: List<NeighbourItem>,
    @JvmField
    val `$selectedItems`: List<NeighbourItem>,
    @JvmField
    val `$availableItems`: List<NeighbourItem>,
    @JvmField
    val `$isRunning`: Boolean,
    @JvmField
    val `$isEnabled`: Boolean,
    @JvmField
    val `$showDetails`: Boolean,
    @JvmField
    val `$showFilters`: Boolean,
    @JvmField
    val `$qrWeight`: Float,
    @JvmField
    val `$query`: String?,
    @JvmField
    val `$title`: String,
    @JvmField
    val `$subtitle`: String,
    @JvmField
    val `$status`: String,
    @JvmField
    val `$isEmpty`: Boolean,
    @JvmField
    val `$onClick`: () -> Unit,
    @JvmField
    val `$count`: Int,
    @JvmField
    val `$total`: Int,
    @JvmField
    val `$flags`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        p0: Composer?,
        p1: Int,
    ) {
        // qrWeight sits between showFilters and query. Keep this order aligned with
        // screenLambda142, because neighbours of the same type can be swapped without a compile
        // error.
        screenLambda142(
            `$items`,
            `$filteredItems`,
            `$selectedItems`,
            `$availableItems`,
            `$isRunning`,
            `$isEnabled`,
            `$showDetails`,
            `$showFilters`,
            `$qrWeight`,
            `$query`,
            `$title`,
            `$subtitle`,
            `$status`,
            `$isEmpty`,
            `$onClick`,
            `$count`,
            `$total`,
            `$flags`,
            p0,
            p1,
        )
    }
}
