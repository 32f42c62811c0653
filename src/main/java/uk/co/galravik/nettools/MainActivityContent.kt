package uk.co.galravik.nettools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.galravik.nettools.model.WelcomeScreenRoute
import uk.co.galravik.nettools.ui.CiscoSwitchFaceplateScreen
import uk.co.galravik.nettools.ui.ConsoleAndAuditScreen
import uk.co.galravik.nettools.ui.DiscoveryAndVlanScreen
import uk.co.galravik.nettools.ui.FieldDhcpServerScreen
import uk.co.galravik.nettools.ui.IpAndMacSetupScreen
import uk.co.galravik.nettools.ui.LanAndPortScannerScreen
import uk.co.galravik.nettools.ui.LocationBenefitsDialog
import uk.co.galravik.nettools.ui.NetToolTab
import uk.co.galravik.nettools.ui.PingAndTraceScreen
import uk.co.galravik.nettools.ui.ProPaywallDialog
import uk.co.galravik.nettools.ui.SpeedTestScreen
import uk.co.galravik.nettools.ui.SubnetScannerScreen
import uk.co.galravik.nettools.ui.TdrCableTestScreen
import uk.co.galravik.nettools.ui.TermuxFullScreenTerminalScreen
import uk.co.galravik.nettools.ui.TopLinkHeaderBar
import uk.co.galravik.nettools.ui.TopologyMapScreen
import uk.co.galravik.nettools.ui.WelcomeAndSettingsHost

/**
 * Passed where a composable content lambda is expected. All state is read from the activity and
 * its viewModel, so this class holds none of its own beyond the menu flag.
 */
internal class MainActivityContent(
    private val activity: MainActivity
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val configuration = LocalConfiguration.current
        // 600 dp is the width split. At or above it, the overflow overlay is never drawn, even if
        // showMoreMenu is still true from a narrower width.
        val isTablet = configuration.screenWidthDp >= 600
        // Remembered above the route and terminal branches, so it survives leaving the workspace
        // and reappears when the workspace returns. That is why every exit from the menu clears it
        // first. It uses plain remember, so the menu starts closed after the activity is
        // recreated.
        var showMoreMenu by remember { mutableStateOf(false) }

        // Keyless remember, so the list is built once per composition. Together with the overflow
        // list it covers every tab handled by the when below. A new tab must be added to one of
        // these lists, or the bottom bar cannot reach it.
        val phonePrimaryTabs = remember {
            listOf(
                NetToolTab.DISCOVERY,
                NetToolTab.PING_TRACE,
                NetToolTab.LAN_SCAN,
                NetToolTab.IP_MAC
            )
        }
        // List order is the order of rows in the More menu.
        val phoneOverflowTabs = remember {
            listOf(
                NetToolTab.SPEED_TEST,
                NetToolTab.SWITCH,
                NetToolTab.TDR_CABLE,
                NetToolTab.DHCP_SERVER,
                NetToolTab.SCANNER,
                NetToolTab.TOPOLOGY_MAP,
                NetToolTab.CONSOLE_REPORT
            )
        }

        // The background is applied before systemBarsPadding and imePadding, so the colour fills
        // behind the system bars and keyboard. The padding only insets the content. The darker
        // colour is used while the full-screen terminal is open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(if (activity.viewModel.isFullScreenTerminalOpen) 0xFF050811 else 0xFF0F172A))
                .systemBarsPadding()
                .imePadding()
        ) {
            // Any route other than WORKSPACE replaces the whole workspace, including header, tools
            // and bottom bar, with the welcome/settings host.
            if (activity.viewModel.activeWelcomeRoute != WelcomeScreenRoute.WORKSPACE) {
                WelcomeAndSettingsHost(viewModel = activity.viewModel, showWelcome = true)
            } else {
                // The full-screen terminal replaces the header, tool screen and bottom bar
                // entirely. Only the dialogs below can still draw over it.
                if (activity.viewModel.isFullScreenTerminalOpen) {
                    TermuxFullScreenTerminalScreen(
                        viewModel = activity.viewModel,
                        onClose = { activity.viewModel.isFullScreenTerminalOpen = false }
                    )
                } else {
                    // Location counts as active only when the fine-location permission is held and
                    // system location is switched on. Either one alone shows as inactive.
                    TopLinkHeaderBar(
                        viewModel = activity.viewModel,
                        isLocationTelemetryEnabled = activity.hasFineLocationPermState && activity.isSystemLocationEnabledState,
                        onRequestLocationDetails = { activity.openLocationBenefitsPrompt() }
                    )
                    HorizontalDivider(thickness = 1.dp, color = Color(0xFF1E293B))
                    // weight(1f) gives the tool screen all height left between the header and the
                    // bottom bar. The overlay inside is bounded to the same area.
                    Box(
                        modifier = Modifier.weight(1f)
                    ) {
                        when (activity.viewModel.selectedTab) {
                            NetToolTab.DISCOVERY -> DiscoveryAndVlanScreen(viewModel = activity.viewModel)
                            NetToolTab.PING_TRACE -> PingAndTraceScreen(viewModel = activity.viewModel)
                            NetToolTab.SPEED_TEST -> SpeedTestScreen(viewModel = activity.viewModel)
                            NetToolTab.SCANNER -> SubnetScannerScreen(viewModel = activity.viewModel)
                            NetToolTab.LAN_SCAN -> LanAndPortScannerScreen(viewModel = activity.viewModel)
                            NetToolTab.TOPOLOGY_MAP -> TopologyMapScreen(viewModel = activity.viewModel)
                            NetToolTab.IP_MAC -> IpAndMacSetupScreen(viewModel = activity.viewModel)
                            NetToolTab.SWITCH -> CiscoSwitchFaceplateScreen(
                                viewModel = activity.viewModel
                            )

                            // Without Pro, the TDR screen is shown in preview mode rather than
                            // hidden.
                            NetToolTab.TDR_CABLE -> TdrCableTestScreen(
                                viewModel = activity.viewModel,
                                isPreviewMode = !activity.viewModel.isProUnlocked
                            )

                            NetToolTab.DHCP_SERVER -> FieldDhcpServerScreen(viewModel = activity.viewModel)
                            NetToolTab.CONSOLE_REPORT -> ConsoleAndAuditScreen(viewModel = activity.viewModel)
                        }

                        // Phone Overflow Popup Menu Overlay
                        if (!isTablet && showMoreMenu) {
                            // This scrim lives inside the weighted content Box, not over the whole
                            // Column. It dims and blocks only the tool screen. The header and
                            // bottom nav bar stay tappable, so the More button can still toggle
                            // the menu closed. It is declared after the tab screen in the same
                            // Box, so it draws on top of it.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.Black.copy(alpha = 0.45f))
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) { showMoreMenu = false },
                                contentAlignment = Alignment.BottomEnd
                            ) {
                                // The empty clickable with no indication swallows taps on the
                                // card. Without it, a tap between rows would fall through to the
                                // scrim's clickable and close the menu. It sits before
                                // verticalScroll and padding, so the whole card area, padding
                                // included, absorbs taps.
                                Column(
                                    modifier = Modifier
                                        .padding(end = 10.dp, bottom = 8.dp)
                                        .width(250.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(Color(0xFF0B1120))
                                        .border(1.5.dp, Color(0xFF38BDF8).copy(alpha = 0.7f), RoundedCornerShape(14.dp))
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null
                                        ) {}
                                        .verticalScroll(rememberScrollState())
                                        .padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Text(
                                        text = "MORE ENGINEER TOOLS",
                                        color = Color(0xFF38BDF8),
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        lineHeight = 12.sp,
                                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                                    )

                                    phoneOverflowTabs.forEach { tab ->
                                        val isSelected = activity.viewModel.selectedTab == tab
                                        // Tabs with no entry here get "". The empty string
                                        // suppresses the subtitle line below, so the row shows
                                        // only the title.
                                        val subtitle = when (tab) {
                                            NetToolTab.SPEED_TEST -> "100% Free • Global Speed Test"
                                            NetToolTab.SCANNER -> "100% Free • Wi-Fi, Cell, BT & Sat"
                                            NetToolTab.TOPOLOGY_MAP -> "100% Free • Topology & 30s Monitor"
                                            NetToolTab.SWITCH -> {
                                                // For the Pro-dependent tabs, the subtitle switches
                                                // on isProUnlocked. The row itself is always
                                                // tappable, and gating is left to the tab's own
                                                // screen.
                                                if (activity.viewModel.isProUnlocked) "48+4 SFP Switch Faceplate & VLAN"
                                                else "Preview Ports 1–4 • 52 Ports PRO"
                                            }
                                            NetToolTab.TDR_CABLE -> {
                                                if (activity.viewModel.isProUnlocked) "USB-C PHY, SSH/Telnet/Serial & SNMP TDR"
                                                else "🔒 PRO • 5-Mode PHY & Switch Cable TDR"
                                            }
                                            NetToolTab.DHCP_SERVER -> {
                                                if (activity.viewModel.isProUnlocked) "Pocket USB-C Field DHCPv4 & Leases"
                                                else "Preview PC Link • Clone/NAT PRO"
                                            }
                                            NetToolTab.IP_MAC -> {
                                                if (activity.viewModel.isProUnlocked) "Static IPv4, VLAN Tag & MAC Clone"
                                                else "🔒 PRO • Static IP, Zero-TX & MAC"
                                            }
                                            NetToolTab.CONSOLE_REPORT -> {
                                                if (activity.viewModel.isProUnlocked) "SSH, Serial CLI & Clean PDF Audit"
                                                else "SSH Free • Serial & Clean PDF PRO"
                                            }
                                            else -> ""
                                        }

                                        // Highlighted when this row's tab is the current
                                        // selectedTab, so the active tool stays marked in the
                                        // menu.
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clip(RoundedCornerShape(10.dp))
                                                .background(if (isSelected) Color(0xFF0284C7).copy(alpha = 0.25f) else Color(0xFF1E293B))
                                                .border(1.dp, Color(if (isSelected) 0xFF38BDF8 else 0xFF334155), RoundedCornerShape(10.dp))
                                                .clickable {
                                                    // Select first, then close. The tool screen behind
                                                    // the scrim changes in the same recomposition the
                                                    // overlay disappears in.
                                                    activity.viewModel.selectedTab = tab
                                                    showMoreMenu = false
                                                }
                                                .padding(horizontal = 10.dp, vertical = 9.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                                        ) {
                                            Box(
                                                modifier = Modifier
                                                    .size(32.dp)
                                                    .clip(CircleShape)
                                                    .background(if (isSelected) Color(0xFF38BDF8).copy(alpha = 0.2f) else Color(0xFF0F172A)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Icon(
                                                    imageVector = iconForTab(tab),
                                                    contentDescription = tab.title,
                                                    modifier = Modifier.size(18.dp),
                                                    tint = if (isSelected) Color(0xFF38BDF8) else Color(0xFF94A3B8)
                                                )
                                            }
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(
                                                    text = tab.title,
                                                    color = if (isSelected) Color(0xFF38BDF8) else Color.White,
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    lineHeight = 14.sp,
                                                    maxLines = 1
                                                )
                                                // Subtitle text is dropped entirely when empty,
                                                // rather than leaving a blank line.
                                                if (subtitle.isNotEmpty()) {
                                                    Text(
                                                        text = subtitle,
                                                        color = Color(0xFF94A3B8),
                                                        fontSize = 9.5.sp,
                                                        lineHeight = 11.sp,
                                                        maxLines = 1,
                                                        overflow = TextOverflow.Ellipsis
                                                    )
                                                }
                                            }
                                            // The check mark appears only on the selected row. The
                                            // other rows reserve no space for it.
                                            if (isSelected) {
                                                Icon(
                                                    imageVector = Icons.Default.Check,
                                                    contentDescription = "Active",
                                                    modifier = Modifier.size(16.dp),
                                                    tint = Color(0xFF38BDF8)
                                                )
                                            }
                                        }
                                    }

                                    // Separates the tool rows from the fixed User Manual and
                                    // Settings entries, which are not tabs and never show as
                                    // selected.
                                    HorizontalDivider(
                                        modifier = Modifier.padding(vertical = 3.dp),
                                        thickness = 1.dp,
                                        color = Color(0xFF334155)
                                    )

                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(Color(0xFF1E293B))
                                            .border(1.dp, Color(0xFF334155), RoundedCornerShape(10.dp))
                                            .clickable {
                                                // The flag is cleared before leaving. It is kept
                                                // above the route switch, so an open menu would
                                                // otherwise still be showing when the workspace is
                                                // shown again.
                                                showMoreMenu = false
                                                activity.viewModel.openUserManual()
                                            }
                                            .padding(horizontal = 10.dp, vertical = 9.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                                    ) {
                                        Box(
                                            modifier = Modifier
                                                .size(32.dp)
                                                .clip(CircleShape)
                                                .background(Color(0xFF0F172A)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Icon(
                                                imageVector = Icons.AutoMirrored.Filled.MenuBook,
                                                contentDescription = "User Manual",
                                                modifier = Modifier.size(17.dp),
                                                tint = Color(0xFF38BDF8)
                                            )
                                        }
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(
                                                text = "User Manual",
                                                color = Color.White,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold,
                                                lineHeight = 14.sp
                                            )
                                            Text(
                                                text = "12-chapter guide for all 11 tools",
                                                color = Color(0xFF94A3B8),
                                                fontSize = 9.5.sp,
                                                lineHeight = 11.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }

                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(Color(0xFF1E293B))
                                            .border(1.dp, Color(0xFF334155), RoundedCornerShape(10.dp))
                                            .clickable {
                                                // Cleared first for the same reason as the User
                                                // Manual row.
                                                showMoreMenu = false
                                                activity.viewModel.openDefaultSettings()
                                            }
                                            .padding(horizontal = 10.dp, vertical = 9.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                                    ) {
                                        Box(
                                            modifier = Modifier
                                                .size(32.dp)
                                                .clip(CircleShape)
                                                .background(Color(0xFF0F172A)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Settings,
                                                contentDescription = "Settings",
                                                modifier = Modifier.size(17.dp),
                                                tint = Color(0xFFFBBF24)
                                            )
                                        }
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(
                                                text = "Settings & Defaults",
                                                color = Color.White,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold,
                                                lineHeight = 14.sp
                                            )
                                            Text(
                                                text = "Startup, TDR defaults & credentials",
                                                color = Color(0xFF94A3B8),
                                                fontSize = 9.5.sp,
                                                lineHeight = 11.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    HorizontalDivider(thickness = 1.dp, color = Color(0xFF1E293B))

                    // The bar receives both lists and the open flag, so it can mark its More
                    // button as active. Choosing a tab from the bar also closes the menu, so the
                    // overlay never stays open over a newly picked tool.
                    BottomEngineerNavBar(
                        isTablet = isTablet,
                        phonePrimaryTabs = phonePrimaryTabs,
                        phoneOverflowTabs = phoneOverflowTabs,
                        selectedTab = activity.viewModel.selectedTab,
                        isMoreMenuOpen = showMoreMenu,
                        onSelectTab = {
                            showMoreMenu = false
                            activity.viewModel.selectedTab = it
                        },
                        onToggleMoreMenu = { showMoreMenu = !showMoreMenu }
                    )
                }
            }

            // Paywall dialog overlay
            if (activity.viewModel.showProPaywallSheet) {
                // Declared outside the route and terminal branches, so the paywall can appear over
                // the welcome host, the terminal or the workspace.
                ProPaywallDialog(viewModel = activity.viewModel)
            }

            // Location Benefits/On/Off Prompt Overlay
            if (activity.showLocationBenefitsDialog && !activity.viewModel.showProPaywallSheet && activity.viewModel.activeWelcomeRoute == WelcomeScreenRoute.WORKSPACE) {
                // Shown only in the workspace and only while the paywall is closed, so the two
                // dialogs never stack. showLocationBenefitsDialog is not cleared by these
                // conditions, so the prompt appears once the paywall closes or the workspace is
                // shown again.
                LocationBenefitsDialog(
                    isLocationHardwareAllowed = activity.hasFineLocationPermState,
                    isSystemLocationEnabled = activity.isSystemLocationEnabledState,
                    isOsPermissionBlocked = activity.isOsPermissionBlockedState,
                    doNotShowAgain = activity.skipStartupLocationPromptState,
                    onDoNotShowAgainChange = {
                        activity.skipStartupLocationPromptState = it
                        activity.uiPrefs.edit().putBoolean("skip_location_benefits_prompt", it).apply()
                    },
                    onAllowHardwareClick = { activity.handleAllowOrEnableLocationClick() },
                    onDismiss = { activity.showLocationBenefitsDialog = false }
                )
            }
        }
    }
}
