package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.BluetoothScanItem

/**
 * Captures only the item. No view model reaches screenLambda55 from this object.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda55(
    @JvmField
    val item: BluetoothScanItem,
) : () -> Unit {
    override fun invoke() {
        screenLambda55(item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            item: BluetoothScanItem,
        ): ScannerAndConsoleScreenKtLambda55 = ScannerAndConsoleScreenKtLambda55(item)
    }
}
