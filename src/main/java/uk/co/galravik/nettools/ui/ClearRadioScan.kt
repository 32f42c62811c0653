package uk.co.galravik.nettools.ui

/**
 * Captures the view model so clearRadioScan can be passed around as a no-argument callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class ClearRadioScan(
    @JvmField
    val model: NetToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        clearRadioScan(model)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
        ): ClearRadioScan = ClearRadioScan(model)
    }
}
