package uk.co.galravik.nettools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.galravik.nettools.model.CableCategoryNvp
import uk.co.galravik.nettools.model.TdrExecutionMode
import uk.co.galravik.nettools.model.TdrPairHealth

private val tdrModeLabels = linkedMapOf(
    TdrExecutionMode.USB_PHY to "USB-C PHY",
    TdrExecutionMode.SWITCH_TELNET to "Switch Telnet",
    TdrExecutionMode.DUAL_PHONE_REMOTE to "2-Phone Remote"
)

@Composable
fun TdrCableTestScreen(viewModel: NetToolsViewModel, isPreviewMode: Boolean) {
    var profileName by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("TDR Cable Test", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        if (isPreviewMode) Text("🔒 Preview: the controls work, a run needs Pro.", color = Color(0xFFFBBF24), fontSize = 11.sp)
        ChoiceRow(tdrModeLabels.values.toList(), tdrModeLabels.getValue(viewModel.tdrMode)) { label ->
            viewModel.tdrMode = tdrModeLabels.entries.first { it.value == label }.key
        }
        if (viewModel.tdrMode == TdrExecutionMode.DUAL_PHONE_REMOTE) {
            DualPhoneRemotePanel(viewModel, isPreviewMode)
            return@Column
        }
        if (viewModel.tdrMode == TdrExecutionMode.SWITCH_TELNET) {
            SectionCard("Target switch") {
                ChoiceRow(listOf("In-band", "Out-of-band"), if (viewModel.tdrOutOfBand) "Out-of-band" else "In-band") { viewModel.tdrOutOfBand = it == "Out-of-band" }
                SettingField("Switch host", viewModel.switchHost, KeyboardType.Uri) { viewModel.switchHost = it }
                SettingField("Target port", viewModel.tdrTargetPortInput) { viewModel.tdrTargetPortInput = it }
            }
        }
        SectionCard("Cable") {
            ChoiceRow(CableCategoryNvp.entries.map { it.label }, viewModel.selectedCableCategory.label) { label ->
                viewModel.selectedCableCategory = CableCategoryNvp.entries.first { it.label == label }
                viewModel.selectedTdrProfileId = null
            }
            SettingField("NVP override %", viewModel.tdrNvpOverrideInput, KeyboardType.Decimal) { viewModel.tdrNvpOverrideInput = it }
            viewModel.savedTdrProfiles.forEach { profile ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ChoiceRow(listOf("${profile.name} • ${profile.formattedNvp}"), if (profile.id == viewModel.selectedTdrProfileId) "${profile.name} • ${profile.formattedNvp}" else "") {
                        viewModel.selectedTdrProfileId = if (viewModel.selectedTdrProfileId == profile.id) null else profile.id
                    }
                    DialogButton("Delete", Color(0xFF334155)) { viewModel.deleteTdrProfile(profile.id) }
                }
            }
            SettingField("Profile name", profileName) { profileName = it }
            DialogButton("Save Profile", Color(0xFF334155)) {
                if (profileName.isNotBlank()) viewModel.saveTdrProfile(profileName)
                profileName = ""
            }
        }
        DialogButton(if (viewModel.isTdrRunning) "Running…" else "Run TDR Test", Color(0xFF0284C7), Modifier.fillMaxWidth()) {
            if (isPreviewMode) viewModel.openProPaywall("TDR Cable Test") else viewModel.runTdrTest()
        }
        if (viewModel.tdrLiveProgressText.isNotBlank()) Text(viewModel.tdrLiveProgressText, color = Color(0xFF38BDF8), fontSize = 11.sp)
        TdrReportCard(viewModel)
    }
}

@Composable
internal fun TdrReportCard(viewModel: NetToolsViewModel) {
    val report = viewModel.latestTdrReport ?: return
    SectionCard("Report • ${report.overallStatus}") {
        Text(report.summaryText, color = if (report.physicallyQualified) Color(0xFF4ADE80) else Color(0xFFF87171), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        InfoLine("Target", report.targetAdapterName)
        InfoLine("Length", report.exactLengthMeters?.let { "$it m" } ?: "—")
        InfoLine("Link", report.linkSpeedText)
        InfoLine("MDI", report.autoMdixCrossoverText)
        InfoLine("NVP", "${report.appliedNvpFraction}%${report.customProfileName?.let { " ($it)" } ?: ""} • ${report.cableCategory.label}")
        report.wirePairs.forEach { pair ->
            val colour = when (pair.health) {
                TdrPairHealth.NORMAL_TERMINATED -> Color(0xFF4ADE80)
                TdrPairHealth.NOT_SUPPORTED -> Color(0xFF94A3B8)
                else -> Color(0xFFF87171)
            }
            Text(
                "${pair.pairLabel} ${pair.pinsLabel}  ${pair.health.badgeLabel}  ${pair.exactLengthMeters?.let { "$it m" } ?: "—"}",
                color = colour, fontSize = 11.sp, fontFamily = FontFamily.Monospace
            )
        }
        if (report.rawRegisterDump.isNotBlank()) Text(report.rawRegisterDump, color = Color(0xFF64748B), fontSize = 9.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
internal fun DualPhoneRemotePanel(viewModel: NetToolsViewModel, isPreviewMode: Boolean) {
    val phoneA = "Phone A: Main Tester"
    val phoneB = "Phone B: Smart Remote"
    ChoiceRow(listOf(phoneA, phoneB), if (viewModel.isSmartRemoteRole) phoneB else phoneA) { viewModel.isSmartRemoteRole = it == phoneB }
    if (viewModel.isSmartRemoteRole) {
        SectionCard("Smart Remote (this phone at the far jack)") {
            SettingField("Remote label", viewModel.smartRemoteLabelInput) { viewModel.smartRemoteLabelInput = it }
            SettingField("Pairing code", viewModel.smartRemoteCodeInput, KeyboardType.Number) { viewModel.smartRemoteCodeInput = it }
            if (viewModel.isSmartRemoteRunning) {
                DialogButton("Stop Smart Remote", Color(0xFFDC2626), Modifier.fillMaxWidth()) { viewModel.stopSmartRemote() }
            } else {
                DialogButton("Start Smart Remote", Color(0xFF0284C7), Modifier.fillMaxWidth()) { viewModel.startSmartRemote() }
            }
        }
        if (viewModel.jackIdBuzzMessage.isNotBlank()) {
            Text(
                viewModel.jackIdBuzzMessage,
                color = if (viewModel.jackIdBuzzFlashing) Color(0xFF0F172A) else Color(0xFFFBBF24),
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.fillMaxWidth().background(if (viewModel.jackIdBuzzFlashing) Color(0xFFFBBF24) else Color.Transparent).padding(10.dp)
            )
        }
        SectionCard("Activity") {
            viewModel.smartRemoteActivityLogs.forEach { Text(it, color = Color(0xFFCBD5E1), fontSize = 10.sp, fontFamily = FontFamily.Monospace) }
        }
        return
    }
    SectionCard("Find the Smart Remote") {
        SettingField("Manual Wi-Fi IP", viewModel.manualRemoteIpInput, KeyboardType.Uri) { viewModel.manualRemoteIpInput = it }
        SettingField("Pairing code", viewModel.smartRemoteCodeInput, KeyboardType.Number) { viewModel.smartRemoteCodeInput = it }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (viewModel.isPeerDiscoveryRunning) {
                DialogButton("Stop Discovery", Color(0xFFDC2626), Modifier.weight(1f)) { viewModel.stopPeerDiscovery() }
            } else {
                DialogButton("Start Discovery", Color(0xFF0284C7), Modifier.weight(1f)) { viewModel.startPeerDiscovery() }
            }
            DialogButton("Pair by Code", Color(0xFF334155), Modifier.weight(1f)) { viewModel.pairByCode() }
        }
        val peer = viewModel.discoveredPeer
        if (peer == null) {
            Text("No Smart Remote found yet.", color = Color(0xFF94A3B8), fontSize = 11.sp)
        } else {
            InfoLine("Remote", "${peer.label} (${peer.phoneModel})")
            InfoLine("Via", peer.copperLinkPeerLabel ?: "—")
            InfoLine("Heard", SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date(peer.timestamp)))
            InfoLine("Adapter", "${peer.otgAdapterChipset} • link ${if (peer.adapterLinkUp) "${peer.adapterSpeedMbps}M" else "down"}")
        }
        DialogButton("Buzz Remote", Color(0xFFF59E0B), Modifier.fillMaxWidth()) { viewModel.buzzRemote() }
        if (viewModel.smartRemoteResultText.isNotBlank()) Text(viewModel.smartRemoteResultText, color = Color(0xFF38BDF8), fontSize = 11.sp)
    }
    DialogButton(if (viewModel.isTdrRunning) "Qualifying…" else "Run Dual-Ended Qualification", Color(0xFF0284C7), Modifier.fillMaxWidth()) {
        if (isPreviewMode) viewModel.openProPaywall("Dual-Ended Cable Qualification") else viewModel.runTdrTest()
    }
    if (viewModel.tdrLiveProgressText.isNotBlank()) Text(viewModel.tdrLiveProgressText, color = Color(0xFF38BDF8), fontSize = 11.sp)
    TdrReportCard(viewModel)
}
