package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.CellTowerScanItem

/**
 * Captures only the item. No view model reaches toggleCellTowerItem from this object.
 */
@Suppress("ktlint:standard:function-naming")
internal class ToggleCellTowerItem(
    @JvmField
    val item: CellTowerScanItem,
) : () -> Unit {
    override fun invoke() {
        toggleCellTowerItem(item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            item: CellTowerScanItem,
        ): ToggleCellTowerItem = ToggleCellTowerItem(item)
    }
}
