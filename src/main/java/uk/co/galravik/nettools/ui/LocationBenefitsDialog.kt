package uk.co.galravik.nettools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun LocationBenefitsDialog(
    isLocationHardwareAllowed: Boolean,
    isSystemLocationEnabled: Boolean,
    isOsPermissionBlocked: Boolean,
    doNotShowAgain: Boolean,
    onDoNotShowAgainChange: (Boolean) -> Unit,
    onAllowHardwareClick: () -> Unit,
    onDismiss: () -> Unit
) {
    // The main button names what a tap will do: ask the OS, open app settings after a permanent
    // denial, or open location settings when only system location is off.
    val actionLabel = when {
        !isLocationHardwareAllowed && isOsPermissionBlocked -> "Open App Settings"
        !isLocationHardwareAllowed -> "Allow Location"
        !isSystemLocationEnabled -> "Turn On Location"
        else -> null
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF0B1120))
                .border(1.5.dp, Color(0xFF38BDF8).copy(alpha = 0.7f), RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text("📍 LOCATION FOR NETWORK NAMES", color = Color(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "Android shows Wi-Fi SSIDs, access point scans, cell towers and satellites only to apps with location access. " +
                    "NetTools reads them on this phone and sends nothing anywhere.",
                color = Color(0xFFCBD5E1),
                fontSize = 11.sp
            )
            Text("Permission: ${if (isLocationHardwareAllowed) "granted" else if (isOsPermissionBlocked) "blocked in settings" else "not granted"}", color = Color(0xFF94A3B8), fontSize = 10.5.sp)
            Text("System location: ${if (isSystemLocationEnabled) "on" else "off"}", color = Color(0xFF94A3B8), fontSize = 10.5.sp)
            Row(modifier = Modifier.clickable { onDoNotShowAgainChange(!doNotShowAgain) }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = doNotShowAgain, onCheckedChange = onDoNotShowAgainChange)
                Text("Don't show again", color = Color.White, fontSize = 11.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (actionLabel != null) {
                    DialogButton(actionLabel, Color(0xFF0284C7), Modifier.weight(1f), onAllowHardwareClick)
                }
                DialogButton("Not Now", Color(0xFF334155), Modifier.weight(1f), onDismiss)
            }
        }
    }
}
