/*
 * Exercises the IP/MAC setup and DHCP server tabs against a StandInLan behind a
 * RealtekAdapterStandIn. plugIn must run before workspace so the adapter is already attached when
 * the app starts. The tests read results from the view model's adapterState, from the raw USB
 * engine's flags, and from the LAN's own gateway and lease views. The LAN is stopped after every
 * test.
 */
package uk.co.galravik.nettools

import android.app.Application
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.co.galravik.nettools.model.IpConfigMode
import uk.co.galravik.nettools.stubs.usb.RealtekAdapterStandIn
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbConnection
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbManager
import uk.co.galravik.nettools.stubs.usb.StandInLan
import uk.co.galravik.nettools.ui.NetToolsViewModel

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbManager::class, ShadowStandInUsbConnection::class])
class IpMacAndDhcpTest : AppTestBase() {
    private var lan: StandInLan? = null

    @After
    fun unplug() {
        lan?.stop()
    }

    /**
     * benchPc adds the PC whose address the DHCP test reads through pcLease; the other tests leave
     * it off.
     */
    private fun plugIn(benchPc: Boolean = false) {
        lan = StandInLan(RealtekAdapterStandIn().attach(ApplicationProvider.getApplicationContext<Application>()), benchPc).start()
    }

    private fun workspace(tab: String) = launchApp("skip_location_benefits_prompt" to true, "start_in_workspace" to true, "startup_tab" to tab).viewModel()

    /**
     * The first apply can stop at the USB permission step. Once hasUsbPermission is true for the
     * adapter's device, the second call does the real apply. The == true comparison treats a
     * missing adapter or device as not yet granted.
     */
    private fun NetToolsViewModel.applyWithUsb() {
        applyIpAndMacSetup()
        waitOnMain { findEthernetAdapter()?.usbDevice?.let { usbEngine.hasUsbPermission(it) } == true }
        applyIpAndMacSetup()
    }

    @Test
    fun dhcpServerLeasesTheBenchPcAnAddressUntilStopped() {
        plugIn(benchPc = true)
        val vm = workspace("DHCP_SERVER")
        compose.onNodeWithContentDescription("Grant USB Permission").performClick()
        compose.onNodeWithText("Start DHCP Server").performScrollTo().performClick()
        waitOnMain { vm.dhcpLeases.isNotEmpty() }
        // The lease line joins the leased address, the PC's MAC and its host name.
        compose.onNodeWithText("192.168.77.100: ${StandInLan.PC_MAC} FIELD-PC", substring = true).assertExists()
        assertEquals("192.168.77.100", lan!!.pcLease)
        compose.onNodeWithText("Stop DHCP Server").performScrollTo().performClick()
        assertFalse(vm.isDhcpServerRunning)
        // isDhcpServerRunning clears at once, but the engine below stops on its own, so its flag
        // is waited for.
        waitOnMain { !vm.rawUsbEngine.isStaticIpEngineRunning }
    }

    @Test
    fun ipMacApplyNeedsProAndRefusesABadAddress() {
        plugIn()
        val vm = workspace("IP_MAC")
        compose.onNodeWithText("IPv4 address").assertExists()
        // Without Pro, Apply opens the paywall and changes nothing.
        compose.onNodeWithText("Apply").performScrollTo().performClick()
        assertTrue(vm.showProPaywallSheet)
        vm.closeProPaywall()
        vm.grantProForTest()
        // 300 is above 255, so the address is refused. The prefix check then gets a valid address,
        // and 33 is one past the 32-bit maximum.
        vm.ipAddressInput = "192.168.50.300"
        vm.applyIpAndMacSetup()
        assertTrue(vm.ipSetupMessage.startsWith("Refused: \"192.168.50.300\" is not an IPv4 address"))
        vm.ipAddressInput = "192.168.50.20"
        vm.ipPrefixInput = "33"
        vm.applyIpAndMacSetup()
        assertEquals("Refused: the prefix must be 1-32", vm.ipSetupMessage)
        // Neither refused apply started the static IP engine.
        assertFalse(vm.rawUsbEngine.isStaticIpEngineRunning)
    }

    @Test
    fun staticAddressAnswersTheGatewayAndShowsInTheHeaderAndTheMap() {
        plugIn()
        val vm = workspace("IP_MAC").apply {
            grantProForTest()
            ipAddressInput = "192.168.50.20"
            ipGatewayInput = StandInLan.GATEWAY_IP
            applyWithUsb()
        }
        waitOnMain { vm.adapterState.ipMode == IpConfigMode.STATIC && vm.adapterState.ipv4Address == "192.168.50.20" }
        // The header shows /24 although no prefix was entered.
        compose.onNodeWithText("192.168.50.20/24").assertExists()
        // The gateway must resolve the phone's address to a MAC by ARP before it can address the
        // ping.
        val mac = lan!!.arpFromGateway("192.168.50.20")!!
        assertTrue(lan!!.pingFromGateway("192.168.50.20", mac))

        // The map takes this phone as up and the adapter-held gateway from the daemon's own echo.
        waitOnMain { vm.rawUsbEngine.currentTelemetry().gatewayPingMs != null }
        vm.checkTopologyNow()
        waitOnMain { vm.topologyNodes.all { it.up == true } }
        // The list must hold exactly these two nodes, phone first; any extra node fails.
        assertEquals(listOf("This phone", "Gateway"), vm.topologyNodes.map { it.label })
    }

    @Test
    fun clonedMacDhcpClientTakesTheGatewaysLease() {
        plugIn()
        val vm = workspace("IP_MAC").apply {
            grantProForTest()
            ipModeInput = IpConfigMode.DHCP
            macCloneInput = "02:11:22:33:44:55"
            applyWithUsb()
        }
        waitOnMain { vm.adapterState.ipv4Address == "192.168.50.100" }
        assertTrue(vm.adapterState.isMacCloned)
        assertEquals("02:11:22:33:44:55", vm.adapterState.activeMac)
        assertEquals(StandInLan.GATEWAY_IP, vm.adapterState.defaultGateway)
    }
}
