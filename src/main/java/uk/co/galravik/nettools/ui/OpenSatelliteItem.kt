/*
 * Binds a view model and one SatelliteScanItem into a no-argument callback. Each invoke passes
 * both, unchanged, to openSatelliteItem.
 */
package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.SatelliteScanItem

@Suppress("ktlint:standard:function-naming")
internal class OpenSatelliteItem(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val item: SatelliteScanItem,
) : () -> Unit {
    override fun invoke() {
        openSatelliteItem(model, item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            item: SatelliteScanItem,
        ): OpenSatelliteItem = OpenSatelliteItem(model, item)
    }
}
