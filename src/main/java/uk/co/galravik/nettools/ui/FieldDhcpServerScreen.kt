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

@Composable
fun FieldDhcpServerScreen(viewModel: NetToolsViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Field DHCP Server", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        SectionCard("Pool") {
            SettingField("Server address", viewModel.dhcpServerIpInput, KeyboardType.Uri) { viewModel.dhcpServerIpInput = it }
            SettingField("Pool start", viewModel.dhcpPoolStartInput, KeyboardType.Uri) { viewModel.dhcpPoolStartInput = it }
            SettingField("Pool size", viewModel.dhcpPoolSizeInput, KeyboardType.Number) { viewModel.dhcpPoolSizeInput = it }
            SettingField("Lease minutes", viewModel.dhcpLeaseMinutesInput, KeyboardType.Number) { viewModel.dhcpLeaseMinutesInput = it }
            SettingField("DNS handed out", viewModel.dhcpDnsInput, KeyboardType.Uri) { viewModel.dhcpDnsInput = it }
            Text("Router handed out: the server address", color = Color(0xFF94A3B8), fontSize = 10.sp)
        }
        if (viewModel.isDhcpServerRunning) {
            DialogButton("Stop DHCP Server", Color(0xFFDC2626), Modifier.fillMaxWidth()) { viewModel.stopDhcpServer() }
        } else {
            DialogButton("Start DHCP Server", Color(0xFF0284C7), Modifier.fillMaxWidth()) { viewModel.startDhcpServer() }
        }
        if (viewModel.dhcpMessage.isNotBlank()) Text(viewModel.dhcpMessage, color = Color(0xFF38BDF8), fontSize = 11.sp)
        SectionCard("Leases (${viewModel.dhcpLeases.size})") {
            if (viewModel.dhcpLeases.isEmpty()) Text("No client has taken a lease.", color = Color(0xFF94A3B8), fontSize = 11.sp)
            val now = System.currentTimeMillis()
            viewModel.dhcpLeases.forEach { lease ->
                InfoLine(lease.ip, "${lease.mac} ${lease.hostName.ifBlank { "—" }} ${((lease.expiresAtMillis - now) / 60_000).coerceAtLeast(0)} min left")
            }
        }
    }
}
