package uk.co.galravik.nettools.ui

/**
 * Captures the view model so screenLambda63 can be passed around as a no-argument callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda63(
    @JvmField
    val model: NetToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        screenLambda63(model)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
        ): ScannerAndConsoleScreenKtLambda63 = ScannerAndConsoleScreenKtLambda63(model)
    }
}
