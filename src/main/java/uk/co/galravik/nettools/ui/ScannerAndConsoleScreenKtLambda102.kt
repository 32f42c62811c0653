package uk.co.galravik.nettools.ui

/**
 * Captures the view model so screenLambda102 can be passed around as a no-argument callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda102(
    @JvmField
    val model: NetToolsViewModel,
) : () -> Unit {
    override fun invoke() {
        screenLambda102(model)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
        ): ScannerAndConsoleScreenKtLambda102 = ScannerAndConsoleScreenKtLambda102(model)
    }
}
