/*
 * Draws the app's top header from the current values of NetToolsViewModel. The first row holds a
 * home tile and branding that open the welcome hub, a Pro badge that opens the paywall, a
 * link-status badge, an optional USB-permission button and a refresh control. The second row holds
 * two tappable metric tiles, and an optional status banner can be dismissed. Badge text and colors
 * are derived at the top of TopLinkHeaderBar from adapterState and the latest TDR report, then
 * read by the layout below. Taps go back to the view model by calling its methods or setting
 * selectedTab, and the private CompactHeaderMetric draws each second-row tile.
 */
package uk.co.galravik.nettools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.galravik.nettools.model.IpConfigMode
import uk.co.galravik.nettools.model.TdrExecutionMode

@Composable
fun TopLinkHeaderBar(
    viewModel: NetToolsViewModel,
    isLocationTelemetryEnabled: Boolean = true,
    onRequestLocationDetails: (() -> Unit)? = null
) {
    // Read here, outside remember, because the package lookup inside the remember block needs the
    // context.
    val context = LocalContext.current
    // Version badge built once from the installed package's version name
    val storeVersionBadge = remember {
        // If versionName is null or getPackageInfo throws, the fixed fallback string is used
        // instead. The result drops a leading "v" or "V" and everything from "-store" onward, so
        // "v3.1.0-store" becomes "STORE v3.1.0". Because remember has no keys, this runs only once
        // while the composable stays in the composition.
        val runtimeVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "2.4.8"
        } catch (e: Exception) {
            "2.4.8"
        }
        "STORE v" + runtimeVersion.removePrefix("v").removePrefix("V").substringBefore("-store")
    }

    // A single state snapshot feeds every badge, tile and condition below.
    val state = viewModel.adapterState

    // True only when location telemetry is off, a callback was supplied, and either Wi-Fi is
    // active with a blank SSID or cellular is active. It only decides whether the link badge is
    // clickable.
    val needsLocationPrompt = !isLocationTelemetryEnabled && onRequestLocationDetails != null && 
        ((state.isWifiActive && state.wifiSsid.isBlank()) || state.isCellularActive)

    val latestTdr = viewModel.latestTdrReport
    // Evaluates to true only when a report exists, it ran in USB_PHY mode, and its linkSpeedText
    // starts with "Link Down", ignoring case. A missing report, another mode, or null text all
    // give false.
    val isUsbTdrLinkUnlinked = latestTdr?.let { report ->
        if (report.executionMode == TdrExecutionMode.USB_PHY) {
            val duplex = report.linkSpeedText ?: ""
            duplex.startsWith("Link Down", ignoreCase = true)
        } else false
    } ?: false

    // Counts as activity when the IPv4 text contains a dot or an active neighbor is set. The
    // string "Disconnected" has no dot, so on its own it counts as no activity.
    val hasPositiveEthLinkActivity = state.ipv4Address.contains(".") || viewModel.activeNeighbor != null

    val linkStatusBadge = when {
        state.isOsEthernetActive && hasPositiveEthLinkActivity -> "RJ45 ${state.linkSpeedMbps}M"
        state.isOsEthernetActive && isUsbTdrLinkUnlinked -> "RJ45 UNLINKED"
        state.isOsEthernetActive -> "RJ45 READY"
        // The SSID is cut to nine characters, so "HomeNetwork5G" at 300 Mbps shows "HomeNetwo
        // 300M". The pin marker is added only when the SSID is blank and location telemetry is
        // disabled.
        state.isWifiActive -> if (state.wifiSsid.isNotBlank()) "${state.wifiSsid.take(9)} ${state.linkSpeedMbps}M" else if (!isLocationTelemetryEnabled) "WI-FI ${state.linkSpeedMbps}M 📍" else "WI-FI ${state.linkSpeedMbps}M"
        // A blank network-type label falls back to "CELLULAR", and the result is uppercased either
        // way.
        state.isCellularActive -> state.cellularNetworkTypeLabel.ifBlank { "CELLULAR" }.uppercase()
        else -> "NO LINK"
    }

    // The branch order mirrors linkStatusBadge. The first branch matches exactly the case that
    // shows "RJ45 UNLINKED", so the warning color and that text always appear together.
    val linkHighlightColor = when {
        state.isOsEthernetActive && isUsbTdrLinkUnlinked && !hasPositiveEthLinkActivity -> Color(0xFFF59E0B)
        state.isOsEthernetActive -> Color(0xFF22C55E)
        state.isWifiActive -> Color(0xFF38BDF8)
        state.isCellularActive -> Color(0xFFA855F7)
        else -> Color(0xFFEF4444)
    }

    // Children stack top to bottom: the first row, a spacer, the metrics row, then the banner when
    // a message is present.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0B1120))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Row 1: Home button, branding and version badge, Pro badge, link badge, USB permission and refresh controls
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Home icon opens the Welcome Hub
            Box(
                modifier = Modifier
                    .size(25.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color(0xFF1E293B))
                    .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.65f), RoundedCornerShape(7.dp))
                    .clickable { viewModel.openWelcomeHub() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Home,
                    contentDescription = "Open Welcome Menu, Manual & Settings",
                    modifier = Modifier.size(14.dp),
                    tint = Color(0xFF38BDF8)
                )
            }
            Spacer(Modifier.width(6.dp))
            // Clickable App Branding (opens Welcome Hub)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { viewModel.openWelcomeHub() },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Both spans share one Text with softWrap off, so the two-part brand stays on
                    // a single line in one font size.
                    Text(
                        text = buildAnnotatedString {
                            withStyle(style = SpanStyle(color = Color.White, fontWeight = FontWeight.ExtraBold)) {
                                append("GALRAVIK ")
                            }
                            withStyle(style = SpanStyle(color = Color(0xFF38BDF8), fontWeight = FontWeight.SemiBold)) {
                                append("NetTools")
                            }
                        },
                        fontSize = 11.sp,
                        letterSpacing = 0.1.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                    Spacer(Modifier.width(3.dp))
                    // Version badge
                    Text(
                        text = storeVersionBadge,
                        color = Color(0xFFFBBF24),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.ExtraBold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
                // The subtitle joins the interface name and chipset name with a bullet. It is
                // ellipsized so it cannot push the badges off the row.
                Text(
                    text = "${state.interfaceName} • ${state.usbChipsetName}",
                    color = Color(0xFF94A3B8),
                    fontSize = 9.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Spacer(Modifier.width(3.dp))
            // Engineer Pro paywall badge
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background((if (viewModel.isProUnlocked) Color(0xFF16A34A) else Color(0xFFF59E0B)).copy(alpha = 0.22f))
                    .border(1.dp, if (viewModel.isProUnlocked) Color(0xFF4ADE80) else Color(0xFFFBBF24), RoundedCornerShape(6.dp))
                    .clickable { viewModel.openProPaywall("Engineer Pro Full Hardware Suite") }
                    .padding(horizontal = 5.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The fill, border, text and color all switch on the same isProUnlocked flag. The
                // click opens the paywall with the same feature name whether or not Pro is
                // unlocked.
                Text(
                    text = if (viewModel.isProUnlocked) "⭐ PRO" else "🔒 GO PRO",
                    color = if (viewModel.isProUnlocked) Color(0xFF4ADE80) else Color(0xFFFBBF24),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.ExtraBold,
                    softWrap = false,
                    maxLines = 1
                )
            }

            Spacer(Modifier.width(3.dp))
            // Active link status badge; clickable only when location details can be requested
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(linkHighlightColor.copy(alpha = 0.18f))
                    .border(1.dp, linkHighlightColor.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .then(
                        if (needsLocationPrompt && onRequestLocationDetails != null) {
                            // Repeating the null check lets onRequestLocationDetails smart-cast to
                            // non-null; the check inside needsLocationPrompt does not carry over.
                            // When no prompt is needed, the plain Modifier leaves the badge
                            // without a click handler.
                            Modifier.clickable(onClick = onRequestLocationDetails)
                        } else Modifier
                    )
                    .padding(horizontal = 5.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = linkStatusBadge,
                    color = linkHighlightColor,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    softWrap = false,
                    maxLines = 1
                )
            }

            // The button and its 2 dp spacer sit inside the same condition, so both disappear when
            // no USB devices are attached.
            if (viewModel.attachedUsbDevices.isNotEmpty()) {
                Spacer(Modifier.width(2.dp))
                IconButton(
                    onClick = { viewModel.requestUsbPermissionForAttachedDevices() },
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(Icons.Default.Usb, contentDescription = "Grant USB Permission", modifier = Modifier.size(15.dp), tint = Color(0xFFFBBF24))
                }
            }

            Spacer(Modifier.width(3.dp))
            // Unified refresh button; shows a spinner while switch or L2 polling is running
            val isRefreshingSwitchOrL2 = viewModel.isPollingSnmp || viewModel.isCapturingL2 || viewModel.isPollingSwitchSsh
            // The background and border brighten while any of the three polling flags is true. The
            // click is not disabled during a refresh, so manualRefreshAllStateAndSwitchPort can be
            // called again while one is running.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (isRefreshingSwitchOrL2) Color(0xFF0284C7) else Color(0xFF1E293B))
                    .border(1.dp, if (isRefreshingSwitchOrL2) Color(0xFF38BDF8) else Color(0xFF38BDF8).copy(alpha = 0.75f), RoundedCornerShape(7.dp))
                    .clickable { viewModel.manualRefreshAllStateAndSwitchPort() }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The spinner takes the refresh icon's place, so the row keeps one leading graphic
                // in both states.
                if (isRefreshingSwitchOrL2) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(11.dp),
                        color = Color.White,
                        strokeWidth = 1.8.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Refresh Network & Switch Port",
                        modifier = Modifier.size(12.dp),
                        tint = Color(0xFF38BDF8)
                    )
                }
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "Refresh",
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }

        Spacer(Modifier.height(6.dp))
        // Row 2: IP address metric and gateway / WAN IP / MAC metric
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Cellular styling is suppressed when the IP mode is STATIC.
            val isIpCellular = state.isCellularActive && state.ipMode != IpConfigMode.STATIC
            // Builds a label-to-color pair. STATIC is checked first, then cellular with "CELL" as
            // the fallback for a blank label. Any other mode shows the enum constant's name.
            val cleanIpAppearance = when {
                state.ipMode == IpConfigMode.STATIC -> "STATIC" to Color(0xFFF59E0B)
                isIpCellular -> state.cellularNetworkTypeLabel.ifBlank { "CELL" } to Color(0xFFA855F7)
                else -> state.ipMode.name to Color(0xFF38BDF8)
            }

            val type = cleanIpAppearance.first
            val pointerColor = cleanIpAppearance.second
            val displayIpLabel = if (state.ipv4Address.equals("Disconnected", ignoreCase = true)) "Disconnected" else "${state.ipv4Address}/${state.cidrPrefix}"

            CompactHeaderMetric(
                modifier = Modifier.weight(1f),
                label = type,
                value = displayIpLabel,
                accentColor = pointerColor,
                onClick = { viewModel.selectedTab = NetToolTab.IP_MAC }
            )

            // True only when cellular is active and the MAC is not cloned, which is the case
            // labelled "WAN IP" below. A cloned MAC takes priority over both other labels.
            val isGatewayLabel = !state.isMacCloned && state.isCellularActive
            val rightSideLabel = when {
                state.isMacCloned -> "MAC"
                isGatewayLabel -> "WAN IP"
                else -> "Gateway"
            }
            // For the "WAN IP" label, the value falls back in order: public WAN IP if known,
            // "Detecting..." while a fetch is running, then the default gateway. So that label can
            // end up showing the gateway address.
            val rightSideValue = when {
                state.isMacCloned -> state.activeMac
                isGatewayLabel -> if (state.publicWanIp.isNotBlank()) state.publicWanIp else if (viewModel.isFetchingPublicWanIp) "Detecting..." else state.defaultGateway
                else -> state.defaultGateway
            }

            CompactHeaderMetric(
                modifier = Modifier.weight(1f),
                label = rightSideLabel,
                value = rightSideValue,
                accentColor = if (state.isMacCloned) Color(0xFFA855F7) else Color(0xFF22C55E),
                onClick = {
                    if (state.isMacCloned) {
                        viewModel.selectedTab = NetToolTab.IP_MAC
                    } else {
                        // Uses the same preference as the displayed value but never the
                        // "Detecting..." text. A value with neither a dot nor a colon leaves the
                        // ping target unchanged, but the tab still switches to PING_TRACE.
                        val targetGwOrIp = if (isGatewayLabel && state.publicWanIp.isNotBlank()) state.publicWanIp else state.defaultGateway
                        if (targetGwOrIp.contains(".") || targetGwOrIp.contains(":")) {
                            viewModel.setPingTarget(targetGwOrIp)
                        }
                        viewModel.selectedTab = NetToolTab.PING_TRACE
                    }
                }
            )
        }

        // Dismissible status banner
        val statusMessage = viewModel.statusBannerMessage
        // The banner and its spacer are drawn only while statusBannerMessage is non-null.
        if (statusMessage != null) {
            Spacer(Modifier.height(5.dp))
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.45f), RoundedCornerShape(6.dp)),
                shape = RoundedCornerShape(6.dp),
                color = Color(0xFF1E293B)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // This icon is decorative, so it has no content description.
                    Icon(Icons.Default.Cable, null, modifier = Modifier.size(13.dp), tint = Color(0xFF38BDF8))
                    Spacer(Modifier.width(6.dp))
                    // Weight 1f lets the message fill the leftover width, which keeps the close
                    // button at the end of the row.
                    Text(
                        text = statusMessage,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFE2E8F0),
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The close button clears the message to null through the view model, and the
                    // banner is drawn only while the message is non-null.
                    IconButton(
                        onClick = { viewModel.setStatusBannerMessage(null) },
                        modifier = Modifier.size(18.dp)
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Close Banner", modifier = Modifier.size(12.dp), tint = Color(0xFF94A3B8))
                    }
                }
            }
        }
    }
}

/**
 * Draws one clickable tile: a colored dot and label on the left, and a monospace value on the
 * right. The accent color is used for the dot, the label and a faint border. The caller's modifier
 * is applied first, so a weight from the parent Row sets the tile's width before it is clipped and
 * styled.
 */
@Composable
private fun CompactHeaderMetric(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    accentColor: Color,
    onClick: () -> Unit
) {
    // SpaceBetween pushes the value to the far end of the tile, away from the label group.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF1E293B))
            .border(1.dp, accentColor.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A 5 dp dot clipped to a circle, filled with the accent color.
            Box(modifier = Modifier.size(5.dp).clip(CircleShape).background(accentColor))
            Spacer(Modifier.width(3.dp))
            Text(
                text = label,
                color = accentColor,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.ExtraBold,
                softWrap = false,
                maxLines = 1
            )
        }
        Spacer(Modifier.width(4.dp))
        // The value is truncated on one line with an ellipsis, so long IPv6 addresses or MACs
        // cannot make the tile grow taller.
        Text(
            text = value,
            color = Color.White,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}
