package uk.co.galravik.nettools.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * badgeChanged and badgeDefaults are stored at construction and passed through unchanged after
 * composer and changed are added.
 */
@Suppress("ktlint:standard:function-naming")
internal class ColouredBadgeContent(
    @JvmField
    val text: String,
    val contentColor: Color,
    val backgroundColor: Color,
    val borderColor: Color,
    @JvmField
    val modifier: Modifier,
    @JvmField
    val badgeChanged: Int,
    @JvmField
    val badgeDefaults: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        // Three Color arguments sit side by side. Swapping them still compiles but passes the
        // wrong colour, so keep this order.
        colouredBadge(
            text,
            contentColor,
            backgroundColor,
            borderColor,
            modifier,
            badgeChanged,
            badgeDefaults,
            composer,
            changed,
        )
    }
}
