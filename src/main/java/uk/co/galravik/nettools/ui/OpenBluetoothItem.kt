/*
 * Binds a view model and one BluetoothScanItem into a no-argument callback. Each invoke passes
 * both, unchanged, to openBluetoothItem.
 */
package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.BluetoothScanItem

@Suppress("ktlint:standard:function-naming")
internal class OpenBluetoothItem(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val item: BluetoothScanItem,
) : () -> Unit {
    override fun invoke() {
        openBluetoothItem(model, item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            item: BluetoothScanItem,
        ): OpenBluetoothItem = OpenBluetoothItem(model, item)
    }
}
