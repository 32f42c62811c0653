package uk.co.galravik.nettools.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the MutableState itself rather than its value, so toggleFiltersShown sees the current
 * Boolean on every call.
 */
@Suppress("ktlint:standard:function-naming")
internal class ToggleFiltersShown(
    @JvmField
    val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggleFiltersShown(state)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            state: MutableState<Boolean>,
        ): ToggleFiltersShown = ToggleFiltersShown(state)
    }
}
