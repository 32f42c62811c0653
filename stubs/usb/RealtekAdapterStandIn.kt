// Stand-in for a USB-C RJ45 adapter with a Realtek RTL8153 (0x0BDA:0x8153). It answers the
// vendor register window (request 0x05: value = address, index = MCU type) from a small register
// map: MAC (PLA 0xC000), RX config (0xC010), command (0xE813), PHY status (0xE808), the MII
// registers (0xB400 + 2r), and a PHY cable test (0xD100) computed from a modelled cable. Bulk
// frames use the chip's framing: 8-byte TX and 24-byte RX descriptors. What the host sends goes to
// [farEnd]; the far end answers through [deliverToHost].
package uk.co.galravik.nettools.stubs.usb

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

/** One wire pair of the modelled cable: where its reflection comes from, and what kind it is. */
data class CablePair(val lengthMeters: Float, val fault: String = "OK")

class RealtekAdapterStandIn(
    val deviceName: String = "/dev/bus/usb/001/002",
    factoryMac: String = "00:E0:4C:68:01:53",
    @Volatile var cable: List<CablePair> = List(4) { CablePair(42.5f) },
    private val productId: Int = 0x8153
) : UsbDeviceStandIn {
    companion object {
        const val PLA = 0x0100
        // The modelled cable's true propagation speed (Cat 6, 68 % of c) and the PHY's own delay.
        const val CABLE_NVP = 0.68f
        const val ZERO_TICKS = 6
    }

    private val pla = HashMap<Int, Byte>()
    private val mii = IntArray(32)
    private val toHost = LinkedBlockingQueue<ByteArray>()
    @Volatile var farEnd: ((ByteArray) -> Unit)? = null
    /** Whether the PHY at the cable's other end is in High-Z isolation (set when two adapters are joined). */
    @Volatile var farEndIsolated: () -> Boolean = { false }
    @Volatile var idleErrorCount = 0
    @Volatile var crossedPairs = false
    lateinit var device: UsbDevice
        private set

    init {
        factoryMac.split(":").forEachIndexed { i, b -> pla[0xC000 + i] = b.toInt(16).toByte() }
        mii[0] = 0x1140
    }

    /** Plugs the adapter into the stand-in phone; the app must still ask for permission. */
    fun attach(context: Context): RealtekAdapterStandIn {
        val ep = { addr: Int, type: Int -> UsbEndpoint(addr, type, 512, 0) }
        val iface = UsbInterface(0, 0, "RTL8153 Ethernet", UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0).apply {
            setEndpoints(arrayOf(ep(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK), ep(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK), ep(0x83, UsbConstants.USB_ENDPOINT_XFER_INT)))
        }
        val config = UsbConfiguration(1, "Ethernet", 0xA0, 50).apply { setInterfaces(arrayOf(iface)) }
        device = UsbDevice.Builder(deviceName, 0x0BDA, productId, 0, 0, 0, "Realtek", "USB 10/100/1000 LAN", "30.00", arrayOf(config), "000001", false, false, false, false, false).build(IUsbSerialReader.Default())
        UsbStandIns.devices[deviceName] = this
        Shadow.extract<ShadowUsbManager>(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, false)
        return this
    }

    val isolated get() = mii[0] and 0x0400 != 0
    val linkUp get() = !isolated && farEnd != null && !farEndIsolated() && cable.take(2).all { it.fault == "OK" }
    private val speed get() = if (cable.all { it.fault == "OK" }) 1000 else 100

    private fun phyStatus(): Int = if (!linkUp) 0 else 0x03 or (if (speed == 1000) 0x10 else 0x08)

    private fun miiRead(reg: Int): Int = when (reg) {
        1 -> 0x796D or (if (linkUp) 0x04 else 0)
        0x0A -> (if (linkUp) 0x3C00 else 0) or (idleErrorCount and 0xFF)
        0x11 -> if (crossedPairs) 0x40 else 0
        else -> mii[reg]
    }

    private fun readByte(type: Int, addr: Int): Int {
        if (type != PLA) return 0
        if (addr in 0xB400 until 0xB440) {
            val v = miiRead((addr - 0xB400) / 2)
            return if (addr % 2 == 0) v and 0xFF else v ushr 8
        }
        if (addr == 0xE808) return phyStatus()
        return pla[addr]?.toInt()?.and(0xFF) ?: 0
    }

    private fun writeByte(type: Int, addr: Int, value: Int) {
        if (type != PLA) return
        if (addr in 0xB400 until 0xB440) {
            val reg = (addr - 0xB400) / 2
            mii[reg] = if (addr % 2 == 0) (mii[reg] and 0xFF00) or value else (mii[reg] and 0x00FF) or (value shl 8)
            // Restart auto-negotiation clears itself.
            if (reg == 0) mii[0] = mii[0] and 0x0200.inv()
            return
        }
        // The MAC registers take writes only in config mode (CRWECR = 0xC0).
        if (addr in 0xC000 until 0xC006 && (pla[0xE81C]?.toInt() ?: 0) and 0xFF != 0xC0) return
        pla[addr] = value.toByte()
        if (addr == 0xD100 && value and 1 != 0) runCableTest()
    }

    /**
     * Fills the cable-test result registers from the modelled cable: a code and the reflection
     * time per pair. A sound pair reads open at its end when nothing, or an isolated PHY, is there.
     */
    private fun runCableTest() {
        val unterminated = farEnd == null || farEndIsolated()
        cable.forEachIndexed { p, pair ->
            val code = when (pair.fault) { "OPEN" -> 1; "SHORT" -> 2; "CROSS" -> 3; else -> if (unterminated) 1 else 0 }
            val ticks = (2 * pair.lengthMeters / (0.299792458f * CABLE_NVP)).roundToInt() + ZERO_TICKS
            listOf(0xD110 + p * 4 to code, 0xD112 + p * 4 to ticks).forEach { (a, v) ->
                pla[a] = v.toByte(); pla[a + 1] = (v ushr 8).toByte()
            }
        }
        pla[0xD100] = 0; pla[0xD101] = 0x80.toByte()
    }

    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int): Int {
        if (requestType == 0x80 && request == 0x08 && buffer != null) { buffer[offset] = 1; return 1 }
        if (request != 0x05) return 0
        if (requestType == 0xC0 && buffer != null) {
            for (i in 0 until length) buffer[offset + i] = readByte(index, value + i).toByte()
            return length
        }
        if (requestType == 0x40 && buffer != null) {
            for (i in 0 until length) writeByte(index, value + i, buffer[offset + i].toInt() and 0xFF)
            return length
        }
        return -1
    }

    private val rxEnabled get() = (pla[0xE813]?.toInt() ?: 0) and 0x08 != 0
    private val txEnabled get() = (pla[0xE813]?.toInt() ?: 0) and 0x04 != 0

    override fun bulkOut(data: ByteArray, offset: Int, length: Int): Int {
        if (length < 8) return -1
        val len = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int and 0x3FFFF
        if (txEnabled && linkUp && len <= length - 8) farEnd?.invoke(data.copyOfRange(offset + 8, offset + 8 + len))
        return length
    }

    /** Called by the far end: the frame is received if RX is on and the RX filter takes it. */
    fun deliverToHost(frame: ByteArray) {
        if (!rxEnabled || !linkUp) return
        val rcr = pla[0xC010]?.toInt() ?: 0
        val mac = ByteArray(6) { pla[0xC000 + it] ?: 0 }
        val group = frame[0].toInt() and 1 != 0
        val accepted = rcr and 0x01 != 0 || (group && rcr and 0x0C != 0) || (!group && rcr and 0x02 != 0 && frame.copyOfRange(0, 6).contentEquals(mac))
        if (accepted) toHost.offer(frame)
    }

    override fun bulkIn(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        var first = toHost.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        var at = offset
        while (true) {
            val pktLen = first.size + 4
            ByteBuffer.wrap(buffer, at, 24).order(ByteOrder.LITTLE_ENDIAN).putInt(pktLen).putInt(0).putLong(0).putLong(0)
            first.copyInto(buffer, at + 24)
            at = (at + 24 + pktLen + 7) and 7.inv()
            val next = toHost.peek() ?: break
            if (at + 24 + next.size + 4 > offset + length) break
            first = toHost.poll() ?: break
        }
        return at - offset
    }
}
