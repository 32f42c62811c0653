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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DiscoveryAndVlanScreen(viewModel: NetToolsViewModel) {
    val adapter = viewModel.adapterState
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Discovery & VLAN", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        if (!adapter.isUsbEthernetAttached) {
            Text("No USB-C RJ45 adapter attached. Attach one to hear the switch port's CDP, LLDP and VLANs.", color = Color(0xFFFBBF24), fontSize = 11.5.sp)
            return@Column
        }
        Text("${adapter.usbChipsetName} • ${adapter.usbVendorProductId}", color = Color(0xFF94A3B8), fontSize = 10.5.sp)
        if (viewModel.isCapturingL2) {
            DialogButton("Stop Capture", Color(0xFFDC2626), Modifier.fillMaxWidth()) { viewModel.stopL2Capture() }
        } else {
            DialogButton("Start Capture", Color(0xFF0284C7), Modifier.fillMaxWidth()) { viewModel.startL2Capture() }
        }
        SectionCard("Neighbour") {
            val n = viewModel.activeNeighbor
            if (n == null) {
                Text(if (viewModel.isCapturingL2) "Listening for CDP / LLDP / STP…" else "Start the capture to hear the switch.", color = Color(0xFF94A3B8), fontSize = 11.sp)
            } else {
                listOf(
                    "Device" to n.deviceId,
                    "Port" to n.portId,
                    "Platform" to n.platform,
                    "Mgmt IP" to n.managementIp,
                    "Native VLAN" to (n.nativeVlan?.toString() ?: "—"),
                    "Voice VLAN" to (n.voiceVlan?.toString() ?: "—"),
                    "Protocol" to n.protocol
                ).forEach { (label, value) -> InfoLine(label, value.ifBlank { "—" }) }
            }
        }
        SectionCard("VLANs seen (${viewModel.trunkVlans.size})") {
            if (viewModel.trunkVlans.isEmpty()) Text("No tagged frames yet.", color = Color(0xFF94A3B8), fontSize = 11.sp)
            viewModel.trunkVlans.forEach { v ->
                InfoLine("VLAN ${v.vlanId}", "${v.frameCount} frames • ${v.dhcpSubnetMask} • GW ${v.defaultGateway}")
            }
        }
    }
}

/** A label and a monospace value on one line, as the tool cards list their figures. */
@Composable
internal fun InfoLine(label: String, value: String) {
    Text(
        text = "$label: $value",
        color = Color(0xFFE2E8F0),
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace
    )
}
