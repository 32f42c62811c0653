package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.SatelliteScanItem

/**
 * Captures only the item. No view model reaches screenLambda53 from this object.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda53(
    @JvmField
    val item: SatelliteScanItem,
) : () -> Unit {
    override fun invoke() {
        screenLambda53(item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            item: SatelliteScanItem,
        ): ScannerAndConsoleScreenKtLambda53 = ScannerAndConsoleScreenKtLambda53(item)
    }
}
