package uk.co.galravik.nettools.ui

/**
 * Captures the view model so screenLambda64 can be passed around as a no-argument callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda64(
    @JvmField
    val model: NetToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        screenLambda64(model)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
        ): ScannerAndConsoleScreenKtLambda64 = ScannerAndConsoleScreenKtLambda64(model)
    }
}
