package uk.co.galravik.nettools

import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.galravik.nettools.stubs.http.SpeedTestStandIn

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest : AppTestBase() {
    private val server = SpeedTestStandIn()

    @After
    fun stopServer() = server.stop()

    @Test
    fun figuresComeFromTheBytesMovedAndAStoppedServerIsAnError() {
        server.start()
        val vm = launchApp("skip_location_benefits_prompt" to true).viewModel()
        // 5_000_000 bytes gives the "5 MB" in the progress text; the second run uses the default
        // size.
        vm.runSpeedTest(bytes = 5_000_000)
        waitOnMain(20000) { !vm.isSpeedTestRunning }
        assertEquals("Done: 5 MB each way", vm.speedTestProgress)
        assertTrue(vm.speedLatencyMs!! > 0f && vm.speedDownloadMbps!! > 0f && vm.speedUploadMbps!! > 0f)

        server.stop()
        vm.runSpeedTest()
        waitOnMain(20000) { !vm.isSpeedTestRunning }
        assertTrue(vm.speedTestProgress.startsWith("Speed test failed: cannot reach http://127.0.0.1:8766"))
        // After a failure the download figure is null, not the value from the first run.
        assertEquals(null, vm.speedDownloadMbps)
    }

    @Test
    fun onACellularLinkTheHeaderShowsTheEchoedWanAddress() {
        // Robolectric's phone is on cellular, as many field phones are.
        server.start()
        val vm = launchApp("skip_location_benefits_prompt" to true, "start_in_workspace" to true).viewModel()
        waitOnMain { vm.adapterState.publicWanIp.isNotEmpty() }
        assertTrue(vm.adapterState.isCellularActive)
        // The echoed address is loopback because the server runs on the same machine.
        assertEquals("127.0.0.1", vm.adapterState.publicWanIp)
        compose.onNodeWithText("WAN IP").assertExists()
        compose.onNodeWithText("127.0.0.1").assertExists()
    }
}
