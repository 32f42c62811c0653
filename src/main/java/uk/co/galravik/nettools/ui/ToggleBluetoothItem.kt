package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.BluetoothScanItem

/**
 * Captures only the item. No view model reaches toggleBluetoothItem from this object.
 */
@Suppress("ktlint:standard:function-naming")
internal class ToggleBluetoothItem(
    @JvmField
    val item: BluetoothScanItem,
) : () -> Unit {
    override fun invoke() {
        toggleBluetoothItem(item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            item: BluetoothScanItem,
        ): ToggleBluetoothItem = ToggleBluetoothItem(item)
    }
}
