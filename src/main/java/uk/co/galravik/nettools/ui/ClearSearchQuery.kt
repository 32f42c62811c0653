/*
 * Wraps a MutableState<String> in a no-argument callback object whose invoke forwards it to
 * clearSearchQuery.
 */
package uk.co.galravik.nettools.ui

import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:function-naming")
internal class ClearSearchQuery(
    @JvmField
    val state: MutableState<String>,
) : () -> Unit {
    /**
     * Passes the state object rather than its String value, so each call reaches the state as it
     * is now.
     */
    override fun invoke() {
        clearSearchQuery(state)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            state: MutableState<String>,
        ): ClearSearchQuery = ClearSearchQuery(state)
    }
}
