package uk.co.galravik.nettools.ui

import androidx.compose.runtime.Composer

/**
 * dirty is fixed when the instance is built and passed along with the composer arguments. Here
 * onShare is a plain callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScanItemDetailsContent(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val onShare: () -> Unit,
    @JvmField
    val onDone: () -> Unit,
    @JvmField
    val dirty: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        // The order is model, onShare, onDone, dirty, then composer and changed. onShare and onDone
        // share a type, so keep them in place.
        scanItemDetails(model, onShare, onDone, dirty, composer, changed)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            onShare: () -> Unit,
            onDone: () -> Unit,
            dirty: Int,
        ): ScanItemDetailsContent =
            ScanItemDetailsContent(
                model,
                onShare,
                onDone,
                dirty,
            )
    }
}
