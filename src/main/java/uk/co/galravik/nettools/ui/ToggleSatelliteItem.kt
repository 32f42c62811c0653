package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.SatelliteScanItem

/**
 * Captures only the item. No view model reaches toggleSatelliteItem from this object.
 */
@Suppress("ktlint:standard:function-naming")
internal class ToggleSatelliteItem(
    @JvmField
    val item: SatelliteScanItem,
) : () -> Unit {
    override fun invoke() {
        toggleSatelliteItem(item)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            item: SatelliteScanItem,
        ): ToggleSatelliteItem = ToggleSatelliteItem(item)
    }
}
