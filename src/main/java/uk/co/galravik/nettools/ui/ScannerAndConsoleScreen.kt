package uk.co.galravik.nettools.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.functions.Function0

/** The console's command line: sends what was typed to the open session. */
fun onConsoleAction(model: NetToolsViewModel) {
    if (model.consoleCommandInput.isNotBlank()) model.sendConsoleCommand()
}

/** Hands the console log to the share sheet as plain text, then tells the screen through [onShare]. */
fun onShareLog(model: NetToolsViewModel, onShare: Function0<Any?>, activityContext: Context) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, model.activeConsoleSessionTitle)
        .putExtra(Intent.EXTRA_TEXT, model.consoleLog.joinToString("\n"))
    activityContext.startActivity(Intent.createChooser(send, "Share Console Log"))
    onShare()
}

@Composable
private fun ColumnScope.ConsoleSession(viewModel: NetToolsViewModel, logLines: Int) {
    val context = LocalContext.current
    val send = remember(viewModel) { ScannerAndConsoleScreenLambda91.create(viewModel) }
    val share = remember(viewModel, context) {
        val logShared = object : Function0<Any?> {
            override fun invoke(): Any? = viewModel.appendConsoleLog("Log handed to the share sheet", false, false)
        }
        ScannerAndConsoleScreenLambda80.create(viewModel, logShared, context)
    }
    Text(viewModel.activeConsoleSessionTitle, color = Color(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF050811)).padding(6.dp)) {
        viewModel.consoleLog.takeLast(logLines).forEach { line ->
            Text(line, color = if (line.startsWith("! ")) Color(0xFFF87171) else Color(0xFF4ADE80), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
    }
    SettingField("Command", viewModel.consoleCommandInput) { viewModel.consoleCommandInput = it }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DialogButton("Send", Color(0xFF0284C7), Modifier.weight(1f)) { send() }
        DialogButton("Share Log", Color(0xFF334155), Modifier.weight(1f)) { share() }
    }
}

@Composable
fun ConsoleAndAuditScreen(viewModel: NetToolsViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Console & Audit", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DialogButton("SSH", Color(0xFF0284C7), Modifier.weight(1f)) { viewModel.connectSshConsole() }
            DialogButton(if (viewModel.isProUnlocked) "USB Serial" else "🔒 USB Serial", Color(0xFF334155), Modifier.weight(1f)) { viewModel.connectSerialConsole() }
            DialogButton("Full Screen", Color(0xFF334155), Modifier.weight(1f)) { viewModel.isFullScreenTerminalOpen = true }
        }
        if (viewModel.isConsoleConnected) DialogButton("Disconnect", Color(0xFFDC2626), Modifier.fillMaxWidth()) { viewModel.disconnectConsole() }
        ConsoleSession(viewModel, logLines = 40)
        SectionCard("Wall-jack audit (${viewModel.auditEntries.size})") {
            SettingField("Site", viewModel.auditSite) { viewModel.auditSite = it }
            SettingField("Floor / zone", viewModel.auditFloor) { viewModel.auditFloor = it }
            SettingField("Room", viewModel.auditRoom) { viewModel.auditRoom = it }
            SettingField("Jack ID", viewModel.auditJackId) { viewModel.auditJackId = it }
            SettingField("Notes", viewModel.auditNotes) { viewModel.auditNotes = it }
            ChoiceRow(listOf("PASS", "FAIL"), if (viewModel.auditPassed) "PASS" else "FAIL") { viewModel.auditPassed = it == "PASS" }
            DialogButton("Add Entry", Color(0xFF0284C7), Modifier.fillMaxWidth()) { viewModel.addAuditEntry() }
            viewModel.auditEntries.forEach { e ->
                InfoLine("${e.jackId} ${if (e.passed) "PASS" else "FAIL"}", "${e.switchHostname} ${e.switchPort} • ${e.assignedIp} • ${e.cableLengthMeters} m")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                DialogButton("PDF (watermarked)", Color(0xFF334155), Modifier.weight(1f)) { viewModel.exportAudit(pdf = true, clean = false) }
                DialogButton(if (viewModel.isProUnlocked) "Clean PDF" else "🔒 Clean PDF", Color(0xFF334155), Modifier.weight(1f)) { viewModel.exportAudit(pdf = true, clean = true) }
                DialogButton(if (viewModel.isProUnlocked) "CSV" else "🔒 CSV", Color(0xFF334155), Modifier.weight(1f)) { viewModel.exportAudit(pdf = false, clean = true) }
            }
            if (viewModel.auditMessage.isNotBlank()) Text(viewModel.auditMessage, color = Color(0xFF38BDF8), fontSize = 11.sp)
        }
    }
}

/** The console session on the whole screen, for long outputs. */
@Composable
fun TermuxFullScreenTerminalScreen(viewModel: NetToolsViewModel, onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        DialogButton("Close", Color(0xFF334155), onClick = onClose)
        ConsoleSession(viewModel, logLines = 300)
    }
}
