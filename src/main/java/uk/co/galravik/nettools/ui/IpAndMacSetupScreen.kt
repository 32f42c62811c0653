package uk.co.galravik.nettools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import uk.co.galravik.nettools.model.IpConfigMode

@Composable
fun IpAndMacSetupScreen(viewModel: NetToolsViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("IP & MAC Setup", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        if (!viewModel.isProUnlocked) Text("🔒 PRO • fill in the fields; Apply needs Pro.", color = Color(0xFFFBBF24), fontSize = 11.sp)
        SectionCard("IPv4 on the adapter") {
            ChoiceRow(IpConfigMode.entries.map { it.name }, viewModel.ipModeInput.name) { viewModel.ipModeInput = IpConfigMode.valueOf(it) }
            if (viewModel.ipModeInput == IpConfigMode.STATIC) {
                SettingField("IPv4 address", viewModel.ipAddressInput, KeyboardType.Uri) { viewModel.ipAddressInput = it }
                SettingField("Prefix length", viewModel.ipPrefixInput, KeyboardType.Number) { viewModel.ipPrefixInput = it }
                SettingField("Gateway", viewModel.ipGatewayInput, KeyboardType.Uri) { viewModel.ipGatewayInput = it }
                SettingField("DNS", viewModel.ipDnsInput, KeyboardType.Uri) { viewModel.ipDnsInput = it }
            }
            SettingField("VLAN tag (802.1Q)", viewModel.vlanTagInput, KeyboardType.Number) { viewModel.vlanTagInput = it }
        }
        SectionCard("MAC clone & zero-TX") {
            SettingField("Clone MAC", viewModel.macCloneInput) { viewModel.macCloneInput = it }
            viewModel.activeNeighbor?.macAddress?.takeIf { it.isNotBlank() }?.let { mac ->
                DialogButton("Use neighbour $mac", Color(0xFF334155)) { viewModel.macCloneInput = mac.uppercase(Locale.US) }
            }
            ChoiceRow(listOf("Transmit", "Silent zero-TX"), if (viewModel.silentZeroTxInput) "Silent zero-TX" else "Transmit") {
                viewModel.silentZeroTxInput = it == "Silent zero-TX"
            }
        }
        DialogButton("Apply", Color(0xFF0284C7), Modifier.fillMaxWidth()) { viewModel.applyIpAndMacSetup() }
        if (viewModel.ipSetupMessage.isNotBlank()) {
            Text(viewModel.ipSetupMessage, color = if (viewModel.ipSetupMessage.startsWith("Refused")) Color(0xFFF87171) else Color(0xFF38BDF8), fontSize = 11.sp)
        }
        SectionCard("Now") {
            val s = viewModel.adapterState
            InfoLine("Interface", s.activeInterfaceWithSsidOrCell())
            InfoLine("Mode", s.ipMode.name)
            InfoLine("Address", "${s.ipv4Address}/${s.cidrPrefix}")
            InfoLine("Gateway", s.defaultGateway)
            InfoLine("MAC", "${s.activeMacCiscoFormat()}${if (s.isMacCloned) " (cloned)" else ""}")
            InfoLine("VLAN tag", s.trunkVlanTagOverride?.toString() ?: "untagged")
        }
    }
}
