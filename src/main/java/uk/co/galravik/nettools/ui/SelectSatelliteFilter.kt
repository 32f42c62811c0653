/*
 * Binds a view model and one SatelliteConstellationFilter into a no-argument callback that
 * forwards both to selectSatelliteFilter.
 */
package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.SatelliteConstellationFilter

@Suppress("ktlint:standard:function-naming")
internal class SelectSatelliteFilter(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val filter: SatelliteConstellationFilter,
) : () -> Unit {
    /**
     * Both fields are vals set at construction, so every call on one instance selects the same
     * filter on the same view model.
     */
    override fun invoke() {
        selectSatelliteFilter(model, filter)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            filter: SatelliteConstellationFilter,
        ): SelectSatelliteFilter = SelectSatelliteFilter(model, filter)
    }
}
