package uk.co.galravik.nettools.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the MutableState rather than its value, so toggleDistanceShown reads the current Boolean
 * each time it runs.
 */
@Suppress("ktlint:standard:function-naming")
internal class ToggleDistanceShown(
    @JvmField
    val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggleDistanceShown(state)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            state: MutableState<Boolean>,
        ): ToggleDistanceShown = ToggleDistanceShown(state)
    }
}
