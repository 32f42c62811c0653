package uk.co.galravik.nettools.engine

import android.app.Application
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.co.galravik.nettools.stubs.usb.RealtekAdapterStandIn
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbConnection
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbManager
import uk.co.galravik.nettools.waitOnMain

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbManager::class, ShadowStandInUsbConnection::class])
class UsbStaticIpDaemonTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = RealtekAdapterStandIn().attach(app)
    private val engine = RealUsbAndConsoleEngine(app)

    @Test
    fun phySnapshotNeedsPermission() = runBlocking {
        // No permission was requested in this test, so the read is refused.
        val refused = engine.readUsbAdapterPhyDiagnostics(adapter.device, isTdrPulse = false)
        assertFalse(refused.isConnected)
        assertTrue(refused.errorMessage.contains("permission"))
    }

    @Test
    fun aDataInterfaceStillHeldByTheLastRunKeepsTheDaemonDown() {
        val usb = app.getSystemService(UsbManager::class.java)!!
        // Permission is requested before the device is opened here, unlike the first test.
        UsbHardwareEngine(app).requestUsbPermission(adapter.device)
        val lastRun = usb.openDevice(adapter.device)
        // The forced claim on interface 0 stands for a previous run's connection that still holds
        // it.
        assertTrue(lastRun.claimInterface(adapter.device.getInterface(0), true))
        engine.startUsbStaticIpDaemon(adapter.device, "192.168.50.20", 24, "192.168.50.1", "")
        // A fixed sleep, not a wait: waiting for "not running" would pass at once, so the start is
        // given time to come up before the check.
        Thread.sleep(1500)
        assertFalse(engine.isStaticIpEngineRunning)

        // Once the last run lets go, the same start brings the adapter up.
        lastRun.close()
        engine.startUsbStaticIpDaemon(adapter.device, "192.168.50.20", 24, "192.168.50.1", "")
        waitOnMain { engine.isStaticIpEngineRunning }
        // Stops the daemon so it does not outlive this test.
        engine.stopUsbStaticIpDaemon(forceClearUsbCacheAfterReset = false)
    }
}
