package uk.co.galravik.nettools

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.co.galravik.nettools.stubs.pdf.ShadowPdfDocument
import uk.co.galravik.nettools.stubs.switch.SwitchStandIn
import uk.co.galravik.nettools.stubs.usb.SerialConsoleStandIn
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbConnection
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbManager::class, ShadowStandInUsbConnection::class, ShadowPdfDocument::class])
class ConsoleAndAuditTest : AppTestBase() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This password must equal the default of console(); the refused-login check depends on the
     * view model later holding a different one.
     */
    private val switch = SwitchStandIn(password = "s3cret")

    @After
    fun stopSwitch() = switch.stop()

    /**
     * Every value but the Boolean goes through launchApp's toString, so the port is saved as the
     * string "2222".
     */
    private fun console(password: String = "s3cret") = launchApp(
        "skip_location_benefits_prompt" to true, "start_in_workspace" to true, "startup_tab" to "CONSOLE_REPORT",
        "switch_host" to "127.0.0.1", "switch_ssh_port" to "2222", "switch_password" to password
    ).viewModel()

    /**
     * Works only after an export has started a chooser, and nextStartedActivity consumes it. The
     * file is rebuilt from the URI's last path segment under cacheDir/reports, so this assumes the
     * provider serves the name directly from that folder.
     */
    private fun sharedFile(): File {
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("uk.co.galravik.nettools.fileprovider", uri.authority)
        return File(File(app.cacheDir, "reports"), uri.lastPathSegment!!)
    }

    @Test
    fun sshSessionRunsCommandsFullScreenAndRefusesAWrongPassword() {
        switch.startSsh(2222)
        val vm = console()
        compose.onNodeWithText("SSH").performClick()
        // A log line ending in "#" is taken as the switch prompt, so login has finished before any
        // command is typed.
        waitOnMain { vm.consoleLog.any { it.endsWith("#") } }
        compose.onNodeWithText("Command").performTextReplacement("show version")
        compose.onNodeWithText("Send").performClick()
        waitOnMain { vm.consoleLog.any { it.contains("Version 17.9.4") } }
        compose.onNodeWithText("Full Screen").performClick()
        compose.onNodeWithText("Cisco IOS XE Software, Version 17.9.4 (stand-in)").assertExists()
        compose.onNodeWithText("Close").performClick()
        assertTrue(!vm.isFullScreenTerminalOpen)

        // Over 4096 bytes: a line split over two reads still shows as one, and the prompt after it.
        vm.consoleCommandInput = "show interfaces status"
        vm.sendConsoleCommand()
        // Waiting for both the Te1/1/4 row and the trailing prompt means the whole output has
        // arrived before the rows are counted.
        waitOnMain { vm.consoleLog.last() == "CORE-SW-01#" && vm.consoleLog.any { it.startsWith("Te1/1/4") } }
        // A row split across two reads would show as two broken lines and fail the count.
        assertEquals(48, vm.consoleLog.count { it.startsWith("Gi1/0/") && it.endsWith("10/100/1000BaseTX") })

        // The wrong password is set on the view model, not in settings, so the new connection
        // attempt has to use this value to be refused.
        vm.consoleSshPassword = "wrong"
        vm.connectSshConsole()
        waitOnMain { vm.consoleLog.last().startsWith("! ") }
        assertEquals("! SSH login to 127.0.0.1 refused: check the user and password in Settings", vm.consoleLog.last())
    }

    @Test
    fun twoEntriesExportAsAWatermarkedOnePagePdfAndTheCleanOneAsksForPro() {
        val vm = console()
        listOf("J-101", "J-102").forEach { jack ->
            compose.onNodeWithText("Jack ID").performScrollTo().performTextReplacement(jack)
            compose.onNodeWithText("Add Entry").performScrollTo().performClick()
        }
        // A fresh NetToolsViewModel on the same Application reads the entries back, so the count
        // shows the two entries were saved and not only held by the screen's view model.
        assertEquals(2, uk.co.galravik.nettools.ui.NetToolsViewModel(app).auditEntries.size)
        compose.onNodeWithText("PDF (watermarked)").performScrollTo().performClick()
        // ISO_8859_1 maps each byte to one char, so binary streams in the PDF do not break the
        // text search.
        val pdf = sharedFile().readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // The trailing space leaves out "/Type /Pages", so only page objects are counted.
        assertEquals(1, Regex("/Type /Page ").findAll(pdf).count())
        // Each jack ID is followed by an escaped empty pair of parentheses, as PDF strings escape
        // "(" and ")"; the Kotlin source doubles the backslashes.
        assertTrue(pdf.contains("(J-101 \\(\\)) Tj") && pdf.contains("(J-102 \\(\\)) Tj") && pdf.contains("DEMO PREVIEW"))

        // Without grantProForTest, the clean export opens the paywall instead of producing a file.
        vm.exportAudit(pdf = true, clean = true)
        assertTrue(vm.showProPaywallSheet)
    }

    @Test
    fun csvQuotesANoteWithACommaAndAQuoteIntoOneCell() {
        val vm = console().apply {
            grantProForTest()
            auditJackId = "J-7"
            auditNotes = "faceplate loose, \"5\" patch"
            addAuditEntry()
            exportAudit(pdf = false, clean = true)
        }
        val row = sharedFile().readLines()[1]
        // readLines()[1] skips the header. The note is quoted as one cell because of its comma,
        // and each inner quote is doubled, so "5" becomes ""5"".
        assertTrue(row, row.endsWith(",\"faceplate loose, \"\"5\"\" patch\""))
        assertTrue(vm.auditMessage.startsWith("Exported 1 port audit records"))
    }

    @Test
    fun serialConsoleDetectsTheBaudRateAndTitlesTheSession() {
        SerialConsoleStandIn(switch, consoleBaud = 38400).attach(app)
        val vm = console().apply { grantProForTest() }
        vm.connectSerialConsole()
        // The first connectSerialConsole can stop at USB permission. After every attached device
        // is granted, the second call connects.
        waitOnMain { vm.usbEngine.scanAttachedUsbHardware().all { vm.usbEngine.hasUsbPermission(it.usbDevice) } }
        vm.connectSerialConsole()
        // The baud rate stays 0 until detection settles, and it must match the consoleBaud given
        // to SerialConsoleStandIn.
        waitOnMain { vm.consoleBaudRate != 0 }
        assertEquals(38400, vm.consoleBaudRate)
        assertEquals("USB Serial (38400 8N1)", vm.activeConsoleSessionTitle)
        vm.consoleCommandInput = "show version"
        vm.sendConsoleCommand()
        waitOnMain { vm.consoleLog.any { it.contains("Version 17.9.4") } }
    }
}
