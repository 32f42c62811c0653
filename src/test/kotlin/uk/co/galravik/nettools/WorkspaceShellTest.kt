/*
 * Drives the app shell through its UI. It covers the welcome hub, the phone bar and its More Tools
 * menu, the tablet bar, settings kept across restarts, the Pro paywall, the header shortcuts and
 * status banner, and the location prompt. Each test launches the app with launchApp and reads
 * state back from its view model, so the screen and the model are checked together. Tests that
 * relaunch close the first scenario before launching again, so settings must come from what the
 * first run stored.
 */
package uk.co.galravik.nettools

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.co.galravik.nettools.model.WelcomeScreenRoute
import uk.co.galravik.nettools.ui.NetToolTab

@RunWith(RobolectricTestRunner::class)
class WorkspaceShellTest : AppTestBase() {
    /**
     * Most tests pass this pair; the location tests leave it out so the prompt appears.
     */
    private val noPrompt = "skip_location_benefits_prompt" to true

    @Test
    fun welcomeHubThenEveryTabFromPhoneBarAndMoreMenu() {
        val vm = launchApp(noPrompt).viewModel()
        compose.onNodeWithText("Enter Workspace").performClick()
        // These four tabs sit on the phone bar directly.
        listOf(NetToolTab.DISCOVERY, NetToolTab.PING_TRACE, NetToolTab.LAN_SCAN, NetToolTab.IP_MAC).forEach { tab ->
            compose.onNodeWithContentDescription(tab.title).performClick()
            assertEquals(tab, vm.selectedTab)
        }
        // The menu is reopened for each tool because choosing one closes it; these seven plus the
        // four above are eleven tabs.
        listOf(NetToolTab.SPEED_TEST, NetToolTab.SWITCH, NetToolTab.TDR_CABLE, NetToolTab.DHCP_SERVER, NetToolTab.SCANNER, NetToolTab.TOPOLOGY_MAP, NetToolTab.CONSOLE_REPORT).forEach { tab ->
            compose.onNodeWithContentDescription("More Tools").performClick()
            compose.onNodeWithContentDescription(tab.title).performScrollTo().performClick()
            assertEquals(tab, vm.selectedTab)
            // Closed menu: the More slot now carries the chosen tool's title.
            compose.onNodeWithText("MORE ENGINEER TOOLS").assertDoesNotExist()
        }
        compose.onNodeWithContentDescription("More Tools").performClick()
        compose.onNodeWithText("User Manual").performScrollTo().performClick()
        assertEquals(WelcomeScreenRoute.USER_MANUAL, vm.activeWelcomeRoute)
        compose.onNodeWithText("12. Speed Test").assertExists()
    }

    @Test
    @Config(qualifiers = "w900dp-h1280dp")
    fun tabletBarShowsAllElevenTabs() {
        // On this 900dp-wide screen every tab is in the bar, so each is tapped directly and no
        // More Tools button exists. AppLauncher uses the same qualifier for --tablet.
        val vm = launchApp(noPrompt, "start_in_workspace" to true).viewModel()
        NetToolTab.entries.forEach { tab ->
            compose.onNodeWithContentDescription(tab.title).performClick()
            assertEquals(tab, vm.selectedTab)
        }
        compose.onNodeWithContentDescription("More Tools").assertDoesNotExist()
    }

    @Test
    fun settingsAreKeptAndUsedAtNextStart() {
        val first = launchApp(noPrompt)
        compose.onNodeWithText("Settings & Defaults").performClick()
        // The second "Workspace" is the startup choice; the first leaves the settings page.
        compose.onAllNodesWithText("Workspace")[1].performClick()
        compose.onNodeWithText("Topology").performClick()
        compose.onNodeWithText("Switch user").performTextReplacement("netops")
        first.close()

        // No options are passed here, so the start route, tab and user can only come from what the
        // first run saved.
        val vm = launchApp().viewModel()
        assertEquals(WelcomeScreenRoute.WORKSPACE, vm.activeWelcomeRoute)
        assertEquals(NetToolTab.TOPOLOGY_MAP, vm.selectedTab)
        assertEquals("netops", vm.consoleSshUser)
    }

    @Test
    fun paywallOpensWithFeatureAndPurchaseIsRefused() {
        val vm = launchApp(noPrompt, "start_in_workspace" to true).viewModel()
        compose.onNodeWithText("🔒 GO PRO").performClick()
        compose.onNodeWithText("Engineer Pro Full Hardware Suite").assertIsDisplayed()
        // In this environment the purchase fails: a "Purchase did not complete" message shows and
        // isProUnlocked stays false.
        compose.onNodeWithText("Unlock Pro").performClick()
        compose.onNodeWithText("Purchase did not complete", substring = true).assertIsDisplayed()
        assertFalse(vm.isProUnlocked)
        compose.onNodeWithText("Close").performClick()
        assertFalse(vm.showProPaywallSheet)
    }

    @Test
    fun headerMetricsAndStatusBanner() {
        val vm = launchApp(noPrompt, "start_in_workspace" to true).viewModel()
        compose.onNodeWithText("${vm.adapterState.ipv4Address}/${vm.adapterState.cidrPrefix}").performClick()
        assertEquals(NetToolTab.IP_MAC, vm.selectedTab)
        // The gateway text is matched in the unmerged semantics tree. Tapping it both switches to
        // PING_TRACE and fills the ping target.
        compose.onNodeWithText(vm.adapterState.defaultGateway, useUnmergedTree = true).performClick()
        assertEquals(NetToolTab.PING_TRACE, vm.selectedTab)
        assertEquals(vm.adapterState.defaultGateway, vm.pingTargetInput)
        compose.onNodeWithText("Refresh").performClick()
        compose.onNodeWithText("Refreshed:", substring = true).assertIsDisplayed()
        // Closing the banner clears the message to null rather than to an empty string.
        compose.onNodeWithContentDescription("Close Banner").performClick()
        assertEquals(null, vm.statusBannerMessage)
    }

    @Test
    fun locationPromptObeysDontShowAgain() {
        val first = launchApp("start_in_workspace" to true)
        compose.onNodeWithText("Allow Location").assertExists()
        // The box is ticked before Not Now, so the dismissal is stored as permanent rather than
        // for this run only.
        compose.onNodeWithText("Don't show again").performClick()
        compose.onNodeWithText("Not Now").performClick()
        compose.onNodeWithText("Allow Location").assertDoesNotExist()
        first.close()
        launchApp()
        // Waits for the relaunched UI to settle, so the absence check can't pass just because
        // nothing has been composed yet.
        compose.waitForIdle()
        compose.onNodeWithText("Allow Location").assertDoesNotExist()
    }

    @Test
    fun allowLocationAsksForFineLocation() {
        val scenario = launchApp("start_in_workspace" to true)
        compose.onNodeWithText("Allow Location").performClick()
        scenario.onActivity {
            val asked = org.robolectric.Shadows.shadowOf(it).lastRequestedPermission
            // Checks membership only: the request may name other permissions as well.
            assertTrue(android.Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        }
    }
}
