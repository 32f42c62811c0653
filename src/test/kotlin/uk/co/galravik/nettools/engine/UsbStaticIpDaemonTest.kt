package uk.co.galravik.nettools.engine

import android.app.Application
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbManager::class, ShadowStandInUsbConnection::class])
class UsbStaticIpDaemonTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = RealtekAdapterStandIn().attach(app)
    private val engine = RealUsbAndConsoleEngine(app)

    @Test
    fun phySnapshotNeedsPermission() = runBlocking {
        val refused = engine.readUsbAdapterPhyDiagnostics(adapter.device, isTdrPulse = false)
        assertFalse(refused.isConnected)
        assertTrue(refused.errorMessage.contains("permission"))
    }
}
