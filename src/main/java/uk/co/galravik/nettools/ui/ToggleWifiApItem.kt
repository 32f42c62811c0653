package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.WifiApScanItem

/**
 * Captures only the item. No view model reaches toggleWifiApItem from this object.
 */
@Suppress("ktlint:standard:function-naming")
internal class ToggleWifiApItem(
    @JvmField
    val item: WifiApScanItem,
) : () -> Unit {
    override fun invoke() {
        toggleWifiApItem(item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            item: WifiApScanItem,
        ): ToggleWifiApItem = ToggleWifiApItem(item)
    }
}
