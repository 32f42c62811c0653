package uk.co.galravik.nettools.ui

/**
 * Captures the view model so screenLambda113 can be passed around as a no-argument callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda113(
    @JvmField
    val model: NetToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        screenLambda113(model)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
        ): ScannerAndConsoleScreenKtLambda113 = ScannerAndConsoleScreenKtLambda113(model)
    }
}
