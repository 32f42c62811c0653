/*
 * Shows a purchase dialog for Pro features and a shared filled-button helper. The dialog reads
 * three things from the view model: paywallFeatureName, the optional paywallResultMessage and
 * isProUnlocked. It sends back only two calls: purchasePro with the hosting Activity, or
 * closeProPaywall. The result message's colour follows isProUnlocked at the moment of
 * recomposition, so a message shows as a success only once the unlock flag has flipped.
 * DialogButton is a clickable Text that the scanner and console screens also use.
 */
package uk.co.galravik.nettools.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun ProPaywallDialog(viewModel: NetToolsViewModel) {
    // Precondition: the dialog must be composed where LocalContext is an Activity, because
    // purchasePro needs one. Any other Context makes this cast throw ClassCastException.
    val activity = LocalContext.current as Activity
    // Dismissing by back press or by tapping outside calls closeProPaywall, the same call as the
    // Close button. Both exits therefore leave the paywall state to the view model.
    Dialog(onDismissRequest = { viewModel.closeProPaywall() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF0B1120))
                .border(1.5.dp, Color(0xFFFBBF24).copy(alpha = 0.8f), RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("🔒 ENGINEER PRO", color = Color(0xFFFBBF24), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            Text(viewModel.paywallFeatureName, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                "One purchase unlocks all 52 switch ports, the 5-mode cable TDR, static IP, zero-TX & MAC clone, " +
                    "the USB serial console and the clean PDF and CSV audit exports.",
                color = Color(0xFF94A3B8),
                fontSize = 11.sp
            )
            // The line appears only while a result message is non-null. Its colour depends on
            // isProUnlocked, not on the message text.
            viewModel.paywallResultMessage?.let {
                Text(it, color = if (viewModel.isProUnlocked) Color(0xFF4ADE80) else Color(0xFFF87171), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Both buttons take weight(1f), so each gets half of the row's width.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                DialogButton("Unlock Pro", Color(0xFFF59E0B), Modifier.weight(1f)) { viewModel.purchasePro(activity) }
                DialogButton("Close", Color(0xFF334155), Modifier.weight(1f)) { viewModel.closeProPaywall() }
            }
        }
    }
}

/** Filled, rounded button used by the dialogs and the welcome pages. */
@Composable
internal fun DialogButton(text: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Modifier order matters here. clip comes before background, so the fill is rounded. clickable
    // wraps the padding, so the whole padded area, not just the text, responds to taps.
    Text(
        text = text,
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    )
}
