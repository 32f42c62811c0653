/*
 * Compose screens for four network tools: ping and trace, LAN and port scanning, a topology map
 * and a speed test. Each screen is wrapped in ToolColumn, which gives it a title and a scrolling
 * column. The screens read their values from NetToolsViewModel and write typed input straight back
 * into its properties. Buttons only call view-model methods, so all running state and results live
 * in the view model.
 */
package uk.co.galravik.nettools.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun ToolColumn(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        content()
    }
}

@Composable
fun PingAndTraceScreen(viewModel: NetToolsViewModel) = ToolColumn("Ping & Trace") {
    SettingField("Target", viewModel.pingTargetInput, KeyboardType.Uri) { viewModel.pingTargetInput = it }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Ping and Trace check the same isPingRunning flag, so neither can start while either one
        // is running.
        DialogButton("Ping", Color(0xFF0284C7), Modifier.weight(1f)) { if (!viewModel.isPingRunning) viewModel.runPing() }
        DialogButton("Trace", Color(0xFF334155), Modifier.weight(1f)) { if (!viewModel.isPingRunning) viewModel.runTrace() }
    }
    if (viewModel.isPingRunning) Text("Running…", color = Color(0xFF38BDF8), fontSize = 11.sp)
    viewModel.pingOutput.forEach { InfoLine("›", it) }
}

@Composable
fun LanAndPortScannerScreen(viewModel: NetToolsViewModel) = ToolColumn("LAN & Port Scanner") {
    // When the input is blank, the field shows currentSubnetCidr(). That value is not stored until
    // the user edits the field, so lanScanCidrInput stays blank until then.
    SettingField("Subnet (CIDR)", viewModel.lanScanCidrInput.ifBlank { viewModel.currentSubnetCidr() }) { viewModel.lanScanCidrInput = it }
    SettingField("Host for port scan", viewModel.portScanHostInput, KeyboardType.Uri) { viewModel.portScanHostInput = it }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DialogButton("Scan Subnet", Color(0xFF0284C7), Modifier.weight(1f)) { viewModel.startLanScan() }
        DialogButton("Scan Host", Color(0xFF334155), Modifier.weight(1f)) { viewModel.scanHostPorts() }
        DialogButton("Stop", Color(0xFFDC2626), Modifier.weight(1f)) { viewModel.stopLanScan() }
    }
    if (viewModel.lanScanMessage.isNotBlank()) Text(viewModel.lanScanMessage, color = Color(0xFF38BDF8), fontSize = 11.sp)
    viewModel.lanHosts.forEach { host ->
        InfoLine(host.address, "${host.name.ifBlank { "—" }} • ports ${host.openPorts.joinToString(",").ifBlank { "none" }}")
    }
}

@Composable
fun TopologyMapScreen(viewModel: NetToolsViewModel) = ToolColumn("Topology Map") {
    // The Unit key makes buildTopology run once when this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.buildTopology() }
    val nodes = viewModel.topologyNodes
    // A null state means the node has not been checked, so it is drawn grey.
    val colourOf = { up: Boolean? -> when (up) { true -> Color(0xFF22C55E); false -> Color(0xFFEF4444); null -> Color(0xFF64748B) } }
    // This phone in the middle, every other node on a ring around it, each linked to the phone.
    Canvas(modifier = Modifier.fillMaxWidth().height(220.dp)) {
        val centre = Offset(size.width / 2, size.height / 2)
        // The radius is 16 dp short of the half-size, so the 10 dp node circles stay inside the
        // canvas.
        val radius = minOf(size.width, size.height) / 2 - 16.dp.toPx()
        // The first node is the phone at the centre, so it is dropped here. With 5 nodes, 4 sit on
        // the ring 90° apart. Index 0 is at angle 0, on the right. Index 1 is at the bottom,
        // because canvas y grows downward. The coerceAtLeast(1) keeps the divisor from reaching
        // zero.
        nodes.drop(1).forEachIndexed { i, node ->
            val angle = 2 * Math.PI * i / (nodes.size - 1).coerceAtLeast(1)
            val at = Offset(centre.x + radius * cos(angle).toFloat(), centre.y + radius * sin(angle).toFloat())
            drawLine(Color(0xFF334155), centre, at, strokeWidth = 2.dp.toPx())
            drawCircle(colourOf(node.up), 10.dp.toPx(), at)
        }
        // The centre circle is drawn last, so it covers the inner ends of the link lines.
        drawCircle(Color(0xFF38BDF8), 14.dp.toPx(), centre)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DialogButton("Check Now", Color(0xFF0284C7), Modifier.weight(1f)) { viewModel.checkTopologyNow() }
        DialogButton(if (viewModel.isTopologyMonitorOn) "Stop 30 s Monitor" else "Start 30 s Monitor", Color(0xFF334155), Modifier.weight(1f)) { viewModel.toggleTopologyMonitor() }
    }
    nodes.forEach { node ->
        val state = when (node.up) { true -> "UP"; false -> "DOWN"; null -> "not checked" }
        // The port is appended only when it is non-null, for example "host:80".
        Text("${node.label} • ${node.address}${node.port?.let { ":$it" } ?: ""} • $state ${node.checkedAt}", color = colourOf(node.up), fontSize = 11.sp)
    }
}

@Composable
fun SpeedTestScreen(viewModel: NetToolsViewModel) = ToolColumn("Speed Test") {
    Text(viewModel.speedTestUrl, color = Color(0xFF94A3B8), fontSize = 10.5.sp)
    DialogButton(if (viewModel.isSpeedTestRunning) "Testing…" else "Start Speed Test", Color(0xFF0284C7), Modifier.fillMaxWidth()) { viewModel.runSpeedTest() }
    if (viewModel.speedTestProgress.isNotBlank()) {
        // A failure is detected only by the "Speed test failed" prefix. Progress text must keep
        // that prefix to be shown in red.
        Text(viewModel.speedTestProgress, color = if (viewModel.speedTestProgress.startsWith("Speed test failed")) Color(0xFFF87171) else Color(0xFF38BDF8), fontSize = 11.sp)
    }
    // A null value shows "—". The UK locale fixes the decimal point, so 12.34 Mbps shows as "12.3
    // Mbps".
    val figure = { v: Float?, unit: String -> v?.let { String.format(java.util.Locale.UK, "%.1f %s", it, unit) } ?: "—" }
    SectionCard("Results") {
        InfoLine("Latency", figure(viewModel.speedLatencyMs, "ms"))
        InfoLine("Download", figure(viewModel.speedDownloadMbps, "Mbps"))
        InfoLine("Upload", figure(viewModel.speedUploadMbps, "Mbps"))
    }
}
