package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.WifiApScanItem

/**
 * Captures only the item. No view model reaches screenLambda60 from this object.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda60(
    @JvmField
    val item: WifiApScanItem,
) : () -> Unit {
    override fun invoke() {
        screenLambda60(item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            item: WifiApScanItem,
        ): ScannerAndConsoleScreenKtLambda60 = ScannerAndConsoleScreenKtLambda60(item)
    }
}
