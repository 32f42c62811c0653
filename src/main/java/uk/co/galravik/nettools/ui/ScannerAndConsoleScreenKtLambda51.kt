package uk.co.galravik.nettools.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * $$changed and $$default are stored at construction and passed through unchanged after p0 and p1
 * are added.
 */
@Suppress("ktlint:standard:function-naming")
internal class ScannerAndConsoleScreenKtLambda51(
    @JvmField
    val `$text`: String,
    val `$contentColor`: Color,
    val `$backgroundColor`: Color,
    val `$borderColor`: Color,
    @JvmField
    val `$modifier`: Modifier,
    @JvmField
    val `$$changed`: Int,
    @JvmField
    val `$$default`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        p0: Composer?,
        p1: Int,
    ) {
        // Three Color arguments sit side by side. Swapping them still compiles but passes the
        // wrong colour, so keep this order.
        screenLambda51(
            `$text`,
            `$contentColor`,
            `$backgroundColor`,
            `$borderColor`,
            `$modifier`,
            `$$changed`,
            `$$default`,
            p0,
            p1,
        )
    }
}
