package uk.co.galravik.nettools.ui

import androidx.compose.runtime.Composer

/**
 * $dirty is fixed when the instance is built and passed along with the composer arguments. Here
 * activity is a plain callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda62(
    @JvmField
    val model: NetToolsViewModel,
    @JvmField
    val activity: () -> Unit,
    @JvmField
    val onDone: () -> Unit,
    @JvmField
    val `$dirty`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        p0: Composer?,
        p1: Int,
    ) {
        // The order is model, activity, onDone, $dirty, then p0 and p1. activity and onDone share
        // a type, so keep them in place.
        screenLambda62(model, activity, onDone, `$dirty`, p0, p1)
    }

    companion object {
        @JvmStatic
        @Suppress("ktlint:standard:function-naming")
        fun create(
            model: NetToolsViewModel,
            activity: () -> Unit,
            onDone: () -> Unit,
            `$dirty`: Int,
        ): ScannerAndConsoleScreenKtLambda62 =
            ScannerAndConsoleScreenKtLambda62(
                model,
                activity,
                onDone,
                `$dirty`,
            )
    }
}
