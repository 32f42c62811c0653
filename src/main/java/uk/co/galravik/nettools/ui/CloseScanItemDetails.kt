package uk.co.galravik.nettools.ui

/**
 * Captures the view model so closeScanItemDetails can be passed around as a no-argument callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class CloseScanItemDetails(
    @JvmField
    val model: NetToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        closeScanItemDetails(model)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
        ): CloseScanItemDetails = CloseScanItemDetails(model)
    }
}
