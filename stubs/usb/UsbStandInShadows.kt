// Stand-in for the phone's USB host stack (Robolectric shadows): UsbManager asks the "user" for
// permission and always gets a yes, as if they tapped OK in the system dialog, and opens devices
// only once permission is held; each UsbDeviceConnection is wired to the adapter stand-in
// registered under the device's name. As the kernel does, an interface that one connection has
// claimed is refused to any other until it is released or that connection is closed. Tests and the
// start enable them with @Config(shadows = ...).
package uk.co.galravik.nettools.stubs.usb

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbManager

/** The USB devices plugged into the stand-in phone, by device name. */
object UsbStandIns {
    val devices = ConcurrentHashMap<String, UsbDeviceStandIn>()

    /** The connection holding each claimed interface (device, interface id). */
    val claims = ConcurrentHashMap<Pair<UsbDeviceStandIn, Int>, UsbDeviceConnection>()
}

/** What a device stand-in answers on EP0 and its bulk pipes. */
interface UsbDeviceStandIn {
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int): Int
    fun bulkOut(data: ByteArray, offset: Int, length: Int): Int
    fun bulkIn(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int
}

@Implements(UsbManager::class)
class ShadowStandInUsbManager : ShadowUsbManager() {
    // Devices are kept per UsbManager, so a second phone in the same test sees only its own adapter.
    private val attached = LinkedHashMap<String, UsbDevice>()

    override fun addOrUpdateUsbDevice(usbDevice: UsbDevice, hasPermission: Boolean) {
        attached[usbDevice.deviceName] = usbDevice
        super.addOrUpdateUsbDevice(usbDevice, hasPermission)
    }

    @Implementation
    override fun getDeviceList(): HashMap<String, UsbDevice> = HashMap(attached)

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        grantPermission(device)
        val answer = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        pi.send(ApplicationProvider.getApplicationContext(), 0, answer)
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        if (!hasPermission(device)) throw SecurityException("User has not given permission to device $device")
        return super.openDevice(device)
    }
}

@Implements(UsbDeviceConnection::class)
class ShadowStandInUsbConnection {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    private val device: UsbDeviceStandIn?
        get() {
            val dev = UsbDeviceConnection::class.java.getDeclaredField("mDevice").apply { isAccessible = true }.get(real) as UsbDevice?
            return dev?.let { UsbStandIns.devices[it.deviceName] }
        }

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        val dev = device ?: return false
        return UsbStandIns.claims.putIfAbsent(dev to intf.id, real).let { it == null || it === real }
    }

    @Implementation
    protected fun releaseInterface(intf: UsbInterface): Boolean {
        val dev = device ?: return false
        return UsbStandIns.claims.remove(dev to intf.id, real)
    }

    @Implementation
    protected fun setInterface(intf: UsbInterface) = device != null

    @Implementation
    protected fun close() {
        UsbStandIns.claims.values.removeIf { it === real }
    }

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        device?.controlTransfer(requestType, request, value, index, buffer, 0, length) ?: -1

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int) =
        device?.controlTransfer(requestType, request, value, index, buffer, offset, length) ?: -1

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val dev = device ?: return -1
        return if (endpoint.direction == android.hardware.usb.UsbConstants.USB_DIR_IN) dev.bulkIn(buffer, offset, length, timeout) else dev.bulkOut(buffer, offset, length)
    }
}
