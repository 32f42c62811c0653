package uk.co.galravik.nettools.ui

import androidx.compose.runtime.Composer

/**
 * Wraps composable content. Every value is captured once at construction, so a changed list or
 * flag needs a new instance.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerSectionContent(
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
    val query: String,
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
        // The order must match scannerSection exactly. The four lists, the Booleans, the Strings
        // and the Ints share types, so a swap still compiles. composer and changed always go last.
        scannerSection(
            items,
            filteredItems,
            selectedItems,
            availableItems,
            isRunning,
            isEnabled,
            showDetails,
            showFilters,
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
