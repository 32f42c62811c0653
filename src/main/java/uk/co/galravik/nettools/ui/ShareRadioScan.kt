package uk.co.galravik.nettools.ui

import android.content.Context

/**
 * Keeps the Context reference for as long as this callback is held. onDone is forwarded to
 * shareRadioScan unchanged.
 */
@Suppress("ktlint:standard:function-naming")
internal class ShareRadioScan(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val context: Context,
    @JvmField
    val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        shareRadioScan(model, context, onDone)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            context: Context,
            onDone: () -> Unit,
        ): ShareRadioScan = ShareRadioScan(model, context, onDone)
    }
}
