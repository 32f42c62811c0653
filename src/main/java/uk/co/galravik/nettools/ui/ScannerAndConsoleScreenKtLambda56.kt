package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.CellTowerScanItem

/**
 * Binds one CellTowerScanItem to the view model at construction, so each item needs its own
 * instance.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda56(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val item: CellTowerScanItem,
) : () -> Unit {
    override fun invoke() {
        screenLambda56(model, item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            item: CellTowerScanItem,
        ): ScannerAndConsoleScreenKtLambda56 = ScannerAndConsoleScreenKtLambda56(model, item)
    }
}
