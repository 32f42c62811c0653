/*
 * Checks the workspace's link and layer-2 capture views against a StandInLan wired to a
 * RealtekAdapterStandIn through the USB shadows. The capture test grants permission by tapping its
 * icon and waits for a 1000 Mbps link. It then captures until a neighbour and three trunk VLANs
 * appear, and after stopping it checks that the VLAN list stays unchanged. The other test starts
 * with no adapter at all. lan is nullable so the @After stop acts only when a test plugged one in.
 */
package uk.co.galravik.nettools

import android.app.Application
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.co.galravik.nettools.stubs.usb.RealtekAdapterStandIn
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbConnection
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbManager
import uk.co.galravik.nettools.stubs.usb.StandInLan

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbManager::class, ShadowStandInUsbConnection::class])
class DiscoveryAndVlanTest : AppTestBase() {
    private val workspace = arrayOf<Pair<String, Any>>("skip_location_benefits_prompt" to true, "start_in_workspace" to true)
    private var lan: StandInLan? = null

    @After
    fun unplug() {
        lan?.stop()
    }

    @Test
    fun captureShowsTheSwitchPortAndVlansUntilStopped() {
        lan = StandInLan(RealtekAdapterStandIn().attach(ApplicationProvider.getApplicationContext<Application>())).start()
        val vm = launchApp(*workspace).viewModel()
        compose.onNodeWithContentDescription("Grant USB Permission").performClick()
        waitOnMain { vm.adapterState.linkSpeedMbps == 1000 }
        compose.onNodeWithText("RJ45 1000M").assertExists()
        compose.onNodeWithText("Realtek RTL8153 Gigabit • 0BDA:8153").assertExists()

        compose.onNodeWithText("Start Capture").performClick()
        waitOnMain { vm.activeNeighbor != null && vm.trunkVlans.size == 3 }
        compose.onNodeWithText("Device: ${StandInLan.SWITCH_NAME}").assertExists()
        compose.onNodeWithText("VLAN 30", substring = true).assertExists()
        compose.onNodeWithText("Port: ${StandInLan.SWITCH_PORT}").assertExists()
        compose.onNodeWithText("Stop Capture").performClick()
        assertFalse(vm.isCapturingL2)
        val seen = vm.trunkVlans
        // The pause leaves time for frames that would change trunkVlans if capture were still
        // running. waitForIdle then lets any posted update land before the two lists are compared.
        Thread.sleep(3500)
        compose.waitForIdle()
        assertEquals(seen, vm.trunkVlans)
    }

    @Test
    fun withoutAnAdapterTheScreenSaysToAttachOne() {
        launchApp(*workspace)
        compose.onNodeWithText("No USB-C RJ45 adapter attached", substring = true).assertExists()
    }
}
