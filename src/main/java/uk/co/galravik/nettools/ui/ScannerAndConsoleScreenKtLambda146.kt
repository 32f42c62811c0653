package uk.co.galravik.nettools.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the MutableState rather than its value, so screenLambda146 reads the current Boolean each
 * time it runs.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda146(
    @JvmField
    val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        screenLambda146(state)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            state: MutableState<Boolean>,
        ): ScannerAndConsoleScreenKtLambda146 = ScannerAndConsoleScreenKtLambda146(state)
    }
}
