package uk.co.galravik.nettools.ui

import android.content.Context

/**
 * Keeps the Context reference for as long as this callback is held. onDone is forwarded to
 * screenLambda58 unchanged.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda58(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val context: Context,
    @JvmField
    val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        screenLambda58(model, context, onDone)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            context: Context,
            onDone: () -> Unit,
        ): ScannerAndConsoleScreenKtLambda58 = ScannerAndConsoleScreenKtLambda58(model, context, onDone)
    }
}
