package uk.co.galravik.nettools.ui

import androidx.compose.runtime.Composer

/**
 * Like ScannerSectionContent, but it adds headerWeight and allows a null query. All values are
 * fixed when the instance is built.
 */
@Suppress("ktlint:standard:function-naming")
internal class WeightedScannerSectionContent(
    @JvmField
    val items: List<NeighbourItem>,
    @JvmField
    val filteredItems: List<NeighbourItem>,
    @JvmField
    val selectedItems: List<NeighbourItem>,
    @JvmField
    val availableItems: List<NeighbourItem>,
    @JvmField
    val isRunning: Boolean,
    @JvmField
    val isEnabled: Boolean,
    @JvmField
    val showDetails: Boolean,
    @JvmField
    val showFilters: Boolean,
    @JvmField
    val headerWeight: Float,
    @JvmField
    val query: String?,
    @JvmField
    val title: String,
    @JvmField
    val subtitle: String,
    @JvmField
    val status: String,
    @JvmField
    val isEmpty: Boolean,
    @JvmField
    val onClick: () -> Unit,
    @JvmField
    val count: Int,
    @JvmField
    val total: Int,
    @JvmField
    val flags: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        // headerWeight sits between showFilters and query. Keep this order aligned with
        // weightedScannerSection, because neighbours of the same type can be swapped without a
        // compile error.
        weightedScannerSection(
            items,
            filteredItems,
            selectedItems,
            availableItems,
            isRunning,
            isEnabled,
            showDetails,
            showFilters,
            headerWeight,
            query,
            title,
            subtitle,
            status,
            isEmpty,
            onClick,
            count,
            total,
            flags,
            composer,
            changed,
        )
    }
}
