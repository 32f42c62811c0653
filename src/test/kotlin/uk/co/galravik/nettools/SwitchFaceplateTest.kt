package uk.co.galravik.nettools

import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.co.galravik.nettools.stubs.switch.SwitchStandIn
import uk.co.galravik.nettools.stubs.usb.RealtekAdapterStandIn
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbConnection
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbManager
import uk.co.galravik.nettools.stubs.usb.StandInLan

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbManager::class, ShadowStandInUsbConnection::class])
class SwitchFaceplateTest : AppTestBase() {
    /**
     * Its password matches the default of faceplate(), so SSH login succeeds unless a test passes
     * another password.
     */
    private val switch = SwitchStandIn(password = "s3cret")
    private var lan: StandInLan? = null

    @After
    fun stopStandIns() {
        switch.stop()
        lan?.stop()
    }

    private fun faceplate(password: String = "s3cret") = launchApp(
        "skip_location_benefits_prompt" to true, "start_in_workspace" to true, "startup_tab" to "SWITCH",
        "switch_host" to "127.0.0.1", "switch_ssh_port" to "2222", "switch_password" to password
    ).viewModel()

    @Test
    fun faceplateShowsTheSwitchWithPortsOneToFourFree() {
        switch.startSsh(2222)
        val vm = faceplate()
        // Waits until the full port list has been read over SSH; checking the tiles before that
        // would find nothing to tap.
        waitOnMain { vm.switchPorts.size == 52 }
        compose.onNodeWithText("3").performClick()
        compose.onNodeWithText("Port Gi1/0/3").assertExists()
        compose.onNodeWithText("Description: Desk 3").assertExists()
        // Port 5's tile carries a lock. Tapping it opens the Pro paywall instead of selecting it,
        // so port 3 stays selected.
        compose.onNodeWithText("🔒5").performClick()
        assertTrue(vm.showProPaywallSheet)
        assertEquals(3, vm.selectedSwitchPortNumber)
    }

    @Test
    fun aWrongPasswordIsReportedClearly() {
        switch.startSsh(2222)
        val vm = faceplate(password = "wrong")
        // Waits for polling to end as well as for a message, so the assertion reads the final
        // error rather than one set mid-poll.
        waitOnMain { !vm.isPollingSwitchSsh && vm.switchPortsMessage.isNotEmpty() }
        assertEquals("SSH login to 127.0.0.1 refused: check the user and password in Settings", vm.switchPortsMessage)
        assertTrue(vm.switchPorts.isEmpty())
    }

    @Test
    fun refreshPutsThePatchedPortInTheBanner() {
        switch.startSnmp(1161)
        lan = StandInLan(RealtekAdapterStandIn().attach(ApplicationProvider.getApplicationContext<Application>())).start()
        val vm = launchApp("skip_location_benefits_prompt" to true, "start_in_workspace" to true, "snmp_port" to "1161").viewModel()
        vm.startL2Capture()
        // The refresh runs only once capture is running and a neighbour is known; the expected
        // banner names that neighbour's switch and port.
        waitOnMain { vm.isCapturingL2 && vm.activeNeighbor != null }
        vm.manualRefreshAllStateAndSwitchPort()
        waitOnMain { vm.statusBannerMessage.orEmpty().contains("SNMP") }
        assertEquals("CORE-SW-01.lab GigabitEthernet1/0/12: up (enabled), 1000 Mbps, \"Field tech patch\" (SNMP)", vm.statusBannerMessage)
    }
}
