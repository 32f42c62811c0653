package uk.co.galravik.nettools.ui

/**
 * Captures the view model so resetScanFilters can be passed around as a no-argument callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class ResetScanFilters(
    @JvmField
    val model: NetToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        resetScanFilters(model)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
        ): ResetScanFilters = ResetScanFilters(model)
    }
}
