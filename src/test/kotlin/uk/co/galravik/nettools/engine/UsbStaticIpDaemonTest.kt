package uk.co.galravik.nettools.engine

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
class UsbStaticIpDaemonTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = RealtekAdapterStandIn().attach(app)
    private val lan = StandInLan(adapter)
    private val engine = RealUsbAndConsoleEngine(app)

    @After
    fun stop() {
        engine.stopUsbStaticIpDaemon(forceClearUsbCacheAfterReset = false)
        lan.stop()
    }

    private fun waitFor(millis: Long, condition: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) {
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    @Test
    fun staticAddressAnswersArpAndPingAndProbesTheGateway() {
        val hardware = UsbHardwareEngine(app)
        hardware.requestUsbPermission(adapter.device)
        assertTrue(hardware.hasUsbPermission(adapter.device))

        engine.startUsbStaticIpDaemon(adapter.device, "192.168.50.20", 24, StandInLan.GATEWAY_IP, "02:4E:58:00:00:20")
        assertTrue(waitFor(3000) { engine.isStaticIpEngineRunning })

        val mac = lan.arpFromGateway("192.168.50.20")
        assertArrayEquals(byteArrayOf(0x02, 0x4E, 0x58, 0, 0, 0x20), mac)
        assertTrue(lan.pingFromGateway("192.168.50.20", mac!!))
        // The daemon's own gateway probe: ARP for the gateway, then an echo it times.
        assertTrue(waitFor(6000) { engine.currentTelemetry().gatewayPingMs != null })
        assertEquals("00:E0:4C:68:01:53", engine.currentTelemetry().factoryMac)
    }

    @Test
    fun phySnapshotNeedsPermissionAndHighZTakesTheLinkDown() = runBlocking {
        val refused = engine.readUsbAdapterPhyDiagnostics(adapter.device, isTdrPulse = false)
        assertFalse(refused.isConnected)
        assertTrue(refused.errorMessage.contains("permission"))

        UsbHardwareEngine(app).requestUsbPermission(adapter.device)
        val up = engine.readUsbAdapterPhyDiagnostics(adapter.device, isTdrPulse = false)
        assertTrue(up.phyLinkUp)
        assertEquals(1000, up.speedMbps)
        engine.setUsbPhyHighZIsolation(adapter.device, enableHighZ = true)
        assertFalse(engine.readUsbAdapterPhyDiagnostics(adapter.device, isTdrPulse = false).phyLinkUp)
        engine.setUsbPhyHighZIsolation(adapter.device, enableHighZ = false)
        assertTrue(engine.readUsbAdapterPhyDiagnostics(adapter.device, isTdrPulse = false).phyLinkUp)
    }
}
