/*
 * Covers the radio scanner tab, with RadioStandIn feeding Wi-Fi, cell, Bluetooth and satellite
 * results into the application. One test checks the distance model directly. Another scans with
 * location permission granted and steps through the environment choice, the filters, the detail
 * sheet and the shared log. The last shows that without the permission a scan asks for it and
 * lists nothing. RadioStandIn is stopped after each test.
 */
package uk.co.galravik.nettools

import android.Manifest
import android.app.Application
import android.content.Intent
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
import org.robolectric.Shadows.shadowOf
import uk.co.galravik.nettools.model.IndoorPathLossEnv
import uk.co.galravik.nettools.stubs.radio.RadioStandIn

@RunWith(RobolectricTestRunner::class)
class RadioScannerTest : AppTestBase() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun quietRadios() = RadioStandIn.stop()

    private fun scanner() = launchApp("skip_location_benefits_prompt" to true, "start_in_workspace" to true, "startup_tab" to "SCANNER")

    /**
     * Worked numbers: -60 is 20 dB below a 1 m power of -40, and 4.64 ≈ 10^(20/30), which fits an
     * exponent of 3 for OFFICE.
     */
    @Test
    fun distanceEstimateUsesTheEnvironmentsExponent() {
        // 20 dB below the 1 m power: 10^(20 / 10n) metres.
        assertEquals(4.64, IndoorPathLossEnv.OFFICE.distanceMeters(-60), 0.01)
    }

    @Test
    fun scanListsRadiosThatFiltersNarrowAndDetailsOpenAndClose() {
        RadioStandIn.apply(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val vm = scanner().viewModel()
        compose.onNodeWithText("Scan").performClick()
        // The scan counts as done once all five satellites are in; the other lists are read only
        // after that.
        waitOnMain(15000) { vm.satellites.size == 5 }
        assertEquals(listOf("Asset-Tag-07", "Meeting Room Beacon"), vm.bluetoothDevices.map { it.name })
        // Each heading shows shown/total, and filters lower the first number.
        compose.onNodeWithText("Wi-Fi (3/3)").assertExists()
        compose.onNodeWithText("Cells (3/3)").assertExists()

        // Open plan sets the environment that the detail sheet later uses for its distance.
        compose.onNodeWithText("Open plan").performClick()
        compose.onNodeWithText("Filters").performClick()
        // After the Cell 4G chip is tapped, one of three cells remains. After Sat GPS, three of
        // five satellites remain.
        compose.onNodeWithText("Cell 4G").performScrollTo().performClick()
        compose.onNodeWithText("Cells (1/3)").assertExists()
        compose.onNodeWithText("Sat GPS").performScrollTo().performClick()
        compose.onNodeWithText("Satellites (3/5)").performScrollTo().assertExists()

        compose.onNodeWithText("CORP-WIFI").performScrollTo().performClick()
        compose.onNodeWithText("Distance: ~2.5 m (Open plan)").assertExists()
        compose.onNodeWithText("Close").performClick()
        // Closing the detail returns to the list, and the Wi-Fi count is untouched by the cell and
        // satellite filters.
        compose.onNodeWithText("Wi-Fi (3/3)").assertExists()

        compose.onNodeWithText("Share").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION")
        val log = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The Wi-Fi line joins SSID, BSSID, channel and frequency. Passing log as the message
        // prints the whole text if the check fails.
        assertTrue(log, log.contains("CORP-WIFI | 00:1a:2b:3c:4d:01 • ch 36 (5180 MHz)") && log.contains("GLONASS 7"))
    }

    @Test
    fun withoutLocationPermissionTheScanAsksForIt() {
        RadioStandIn.apply(app)
        val scenario = scanner()
        compose.onNodeWithText("Scan").performClick()
        // The activity shadow's last permission request shows that the scan asked for fine
        // location instead of running.
        scenario.onActivity { assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        assertTrue(scenario.viewModel().wifiAps.isEmpty())
    }
}
