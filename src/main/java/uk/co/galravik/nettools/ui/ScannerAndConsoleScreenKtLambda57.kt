package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.CellTowerScanItem

/**
 * Captures only the item. No view model reaches screenLambda57 from this object.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda57(
    @JvmField
    val item: CellTowerScanItem,
) : () -> Unit {
    override fun invoke() {
        screenLambda57(item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            item: CellTowerScanItem,
        ): ScannerAndConsoleScreenKtLambda57 = ScannerAndConsoleScreenKtLambda57(item)
    }
}
