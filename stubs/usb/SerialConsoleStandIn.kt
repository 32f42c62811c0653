// Stand-in for a USB serial console cable (Silicon Labs CP210x, 0x10C4:0xEA60) plugged into the
// switch stand-in's console port, which runs at one baud rate (9600 8N1). The cable takes
// IFC_ENABLE and SET_BAUDRATE; at the right rate the console echoes and answers its CLI, at any
// other rate the host reads line noise.
package uk.co.galravik.nettools.stubs.usb

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import uk.co.galravik.nettools.stubs.switch.SwitchStandIn

/**
 * Plays a CP2102 cable on a switch console. attach registers the device with the Robolectric
 * UsbManager and in UsbStandIns, and controlTransfer records the baud the host sets. bulkOut
 * queues replies, which bulkIn hands back one chunk per read. At consoleBaud, keystrokes are
 * echoed and each carriage return runs the line through the switch. At any other rate, including
 * before the host sets one, each write yields only high bytes.
 */
class SerialConsoleStandIn(private val switch: SwitchStandIn, private val consoleBaud: Int = 9600) : UsbDeviceStandIn {
    private val deviceName = "/dev/bus/usb/001/003"
    private val toHost = LinkedBlockingQueue<ByteArray>()
    private val line = StringBuilder()
    @Volatile var hostBaud = 0
        private set

    fun attach(context: Context): SerialConsoleStandIn {
        val iface = UsbInterface(0, 0, "CP2102 Serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val config = UsbConfiguration(1, "Serial", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
        val device = UsbDevice.Builder(deviceName, 0x10C4, 0xEA60, 0, 0, 0, "Silicon Labs", "CP2102 USB to UART", "1.00", arrayOf(config), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
        UsbStandIns.devices[deviceName] = this
        Shadow.extract<ShadowUsbManager>(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, false)
        return this
    }

    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int): Int {
        if (requestType == 0x80 && request == 0x08 && buffer != null) { buffer[offset] = 1; return 1 }
        if (requestType == 0x41 && request == 0x1E && buffer != null && length == 4) hostBaud = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
        return length
    }

    override fun bulkOut(data: ByteArray, offset: Int, length: Int): Int {
        if (hostBaud != consoleBaud) {
            // Bits sampled at the wrong rate: high, unprintable bytes.
            toHost.offer(ByteArray(length + 2) { (0x80 + (it * 37 + hostBaud) % 0x7F).toByte() })
            return length
        }
        for (i in offset until offset + length) {
            val c = data[i].toInt().toChar()
            if (c == '\r') {
                val command = line.toString().trim()
                line.clear()
                val answer = if (command.isEmpty()) "" else switch.execute(command)
                toHost.offer("\r\n$answer${switch.hostname}#".toByteArray())
            } else {
                line.append(c)
                toHost.offer(byteArrayOf(data[i]))
            }
        }
        return length
    }

    override fun bulkIn(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        val chunk = toHost.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        chunk.copyInto(buffer, offset, 0, minOf(chunk.size, length))
        return minOf(chunk.size, length)
    }
}
