/*
 * Binds a view model and one CellTowerScanItem into a no-argument callback. Each invoke passes
 * both, unchanged, to openCellTowerItem.
 */
package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.CellTowerScanItem

@Suppress("ktlint:standard:function-naming")
internal class OpenCellTowerItem(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val item: CellTowerScanItem,
) : () -> Unit {
    override fun invoke() {
        openCellTowerItem(model, item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            item: CellTowerScanItem,
        ): OpenCellTowerItem = OpenCellTowerItem(model, item)
    }
}
