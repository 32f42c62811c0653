package uk.co.galravik.nettools.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the MutableState itself rather than its value, so screenLambda124 sees the current Boolean
 * on every call.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda124(
    @JvmField
    val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        screenLambda124(state)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            state: MutableState<Boolean>,
        ): ScannerAndConsoleScreenKtLambda124 = ScannerAndConsoleScreenKtLambda124(state)
    }
}
