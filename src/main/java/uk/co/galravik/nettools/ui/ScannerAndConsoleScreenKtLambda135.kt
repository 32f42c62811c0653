package uk.co.galravik.nettools.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the MutableState rather than a copy of its String, so every call works on the current
 * value.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda135(
    @JvmField
    val state: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        screenLambda135(state)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            state: MutableState<String>,
        ): ScannerAndConsoleScreenKtLambda135 = ScannerAndConsoleScreenKtLambda135(state)
    }
}
