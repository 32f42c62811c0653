/*
 * Binds a view model and one WifiApScanItem into a no-argument callback. Each invoke passes both,
 * unchanged, to openWifiApItem.
 */
package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.WifiApScanItem

@Suppress("ktlint:standard:function-naming")
internal class OpenWifiApItem(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val item: WifiApScanItem,
) : () -> Unit {
    override fun invoke() {
        openWifiApItem(model, item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            item: WifiApScanItem,
        ): OpenWifiApItem = OpenWifiApItem(model, item)
    }
}
