package uk.co.galravik.nettools

import android.app.Application
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.co.galravik.nettools.model.TdrExecutionMode
import uk.co.galravik.nettools.model.TdrPairHealth
import uk.co.galravik.nettools.stubs.switch.SwitchStandIn
import uk.co.galravik.nettools.stubs.usb.CablePair
import uk.co.galravik.nettools.stubs.usb.RealtekAdapterStandIn
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbConnection
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbManager
import uk.co.galravik.nettools.stubs.usb.StandInLan
import uk.co.galravik.nettools.ui.NetToolTab
import uk.co.galravik.nettools.ui.NetToolsViewModel

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbManager::class, ShadowStandInUsbConnection::class])
class TdrCableTest : AppTestBase() {
    private var switch: SwitchStandIn? = null
    private var lan: StandInLan? = null

    @After
    fun stopStandIns() {
        switch?.stop()
        lan?.stop()
    }

    private fun proViewModel(): NetToolsViewModel = launchApp("skip_location_benefits_prompt" to true).viewModel().apply { grantProForTest() }

    private fun NetToolsViewModel.runAndWait() = run {
        // Clearing first makes the wait see this run's report; without it, every call after the
        // first would return the previous report at once.
        latestTdrReport = null
        runTdrTest()
        waitOnMain { latestTdrReport != null }
        latestTdrReport!!
    }

    @Test
    fun previewShowsControlsAndRunOpensThePaywall() {
        val vm = launchApp("skip_location_benefits_prompt" to true, "start_in_workspace" to true).viewModel()
        compose.onNodeWithContentDescription("More Tools").performClick()
        compose.onNodeWithContentDescription(NetToolTab.TDR_CABLE.title).performScrollTo().performClick()
        compose.onNodeWithText("Switch Telnet").assertExists()
        // Without Pro, Run opens the paywall and no report is produced.
        compose.onNodeWithText("Run TDR Test").performScrollTo().performClick()
        assertTrue(vm.showProPaywallSheet)
        assertEquals(null, vm.latestTdrReport)
    }

    @Test
    fun switchTdrGivesThePortsModelledCableAndRefusesAWrongPassword() {
        switch = SwitchStandIn(password = "s3cret").startTelnet()
        val vm = proViewModel().apply {
            tdrMode = TdrExecutionMode.SWITCH_TELNET
            switchHost = "127.0.0.1"
            consoleSshUser = "admin"
            consoleSshPassword = "s3cret"
            tdrTargetPortInput = "Gi1/0/5"
        }
        val report = vm.runAndWait()
        assertEquals("FAULT", report.overallStatus)
        val port = switch!!.findPort("Gi1/0/5")!!
        assertEquals(port.cable.map { it.meters }, report.wirePairs.map { it.lengthMeters })
        assertEquals(TdrPairHealth.OPEN, report.wirePairs[2].health)

        // The error cases run in order on one model: unknown port, wrong password, then the switch
        // stopped. The stop comes last because no later run could reach the switch.
        vm.tdrTargetPortInput = "Gi1/0/99"
        assertTrue(vm.runAndWait().summaryText.contains("no interface Gi1/0/99"))
        vm.consoleSshPassword = "wrong"
        val refused = vm.runAndWait()
        assertEquals("ERROR", refused.overallStatus)
        assertTrue(refused.summaryText.contains("Login to 127.0.0.1 failed"))
        switch!!.stop()
        assertTrue(vm.runAndWait().summaryText.contains("Cannot reach the switch"))
    }

    @Test
    fun adapterPhyTestGivesTheModelledCableAndNvpMovesTheDistances() {
        // Here the adapter is attached and wrapped in a LAN that is never started, and no tdrMode
        // is set, unlike the Telnet test.
        val adapter = RealtekAdapterStandIn().attach(ApplicationProvider.getApplicationContext<Application>())
        lan = StandInLan(adapter)
        val vm = proViewModel()
        assertEquals("PASS", vm.runAndWait().overallStatus)
        assertEquals(42.5f, vm.latestTdrReport!!.exactLengthMeters)

        // distance = (ticks - zero) x c x NVP / 2: the same reflection at 75 % reads 75/68 as far.
        vm.tdrNvpOverrideInput = "75"
        // Worked through: 42.5 × 75 / 68 = 46.875, reported as 46.9.
        assertEquals(46.9f, vm.runAndWait().exactLengthMeters)
        vm.tdrNvpOverrideInput = ""
        vm.saveTdrProfile("Old Cat5e")
        // single() only succeeds if exactly one profile exists, so this also shows that the save
        // above stored one entry.
        vm.deleteTdrProfile(vm.savedTdrProfiles.single().id)
        vm.tdrNvpOverrideInput = "60"
        // The assertions below show that after the override is blanked, the saved profile's NVP is
        // used and its name is reported: 42.5 × 60 / 68 = 37.5.
        vm.saveTdrProfile("Riser 60")
        vm.tdrNvpOverrideInput = ""
        val report = vm.runAndWait()
        assertEquals(37.5f, report.exactLengthMeters)
        assertEquals("Riser 60", report.customProfileName)

        // A fresh view model on the same application context lists only "Riser 60", so profiles
        // outlive the model and the deleted one stays gone.
        assertEquals(listOf("Riser 60"), NetToolsViewModel(ApplicationProvider.getApplicationContext()).savedTdrProfiles.map { it.name })

        // Clearing the selection drops the 60 % profile, so the shorted pair reads its modelled 12
        // m exactly.
        vm.selectedTdrProfileId = null
        adapter.cable = listOf(CablePair(42.5f), CablePair(42.5f), CablePair(12f, "SHORT"), CablePair(42.5f))
        val fault = vm.runAndWait()
        assertEquals("FAULT", fault.overallStatus)
        assertEquals(TdrPairHealth.SHORT, fault.wirePairs[2].health)
        assertEquals(12.0f, fault.wirePairs[2].exactLengthMeters)
    }
}
