package uk.co.galravik.nettools.ui

/**
 * Captures the view model so stopRadioScan can be passed around as a no-argument callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class StopRadioScan(
    @JvmField
    val model: NetToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        stopRadioScan(model)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
        ): StopRadioScan = StopRadioScan(model)
    }
}
