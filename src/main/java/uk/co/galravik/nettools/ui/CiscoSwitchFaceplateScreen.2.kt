package uk.co.galravik.nettools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.galravik.nettools.model.SwitchPortStatus

// This part of the file holds two small composables: a legend dot with its label,
// and a port status badge. Both are drawn with plain rows and boxes.

@Composable private fun LegendDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clipping before background turns the square fill into a circle.
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(4.dp))
        Text(label, fontSize = 10.sp, color = Color(0xFFCBD5E1))
    }
}

@Composable private fun PortStatusBadge(status: SwitchPortStatus) {
    // The when has no else branch, so adding a SwitchPortStatus value will not compile until it
    // gets a label and colour here.
    val (label, col) = when (status) {
        SwitchPortStatus.UP          -> "UP" to Color(0xFF22C55E)
        SwitchPortStatus.DOWN        -> "DOWN" to Color(0xFF94A3B8)
        SwitchPortStatus.ERR_DISABLED -> "ERR-DIS" to Color(0xFFEF4444)
        SwitchPortStatus.ADMIN_DOWN  -> "ADM-DOWN" to Color(0xFFF59E0B)
    }
    // Clip comes before background so the 20%-alpha fill follows the rounded corners, and the
    // border uses the same shape.
    Box(
        Modifier.clip(RoundedCornerShape(6.dp))
            .background(col.copy(alpha = 0.2f))
            .border(1.dp, col, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        // With no wrapping and one line, a long label such as ADM-DOWN stays on a single line.
        Text(label, fontSize = 9.5.sp, color = col, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
    }
}
