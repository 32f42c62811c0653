package uk.co.galravik.nettools.engine

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.galravik.nettools.model.DiscoveryNeighbor
import uk.co.galravik.nettools.model.TrunkVlanTraffic

/**
 * Drives a USB-C RJ45 adapter from user space: Realtek (0x0BDA) through its vendor register
 * window, ASIX (0x0B95) through its vendor commands, and class (CDC) adapters as plain frames.
 * Owns the static-IP daemon's state; the daemon loop itself is UsbStaticIpDaemon.
 *
 * Realtek register window: vendor request 0x05, value = register address, index = MCU type
 * (PLA 0x0100, USB 0x0000), read as 4-byte dwords. PHY (MII) register r sits at PLA 0xB400 + 2r.
 */
class RealUsbAndConsoleEngine(private val context: Context) {

    /** One read of the adapter PHY. Every field has a default so Gson can rebuild it from a peer. */
    data class UsbPhyRawSnapshot(
        val isConnected: Boolean = false,
        val errorMessage: String = "",
        val phyLinkUp: Boolean = false,
        val speedMbps: Int = 0,
        val fullDuplex: Boolean = false,
        val isAutoMdixCrossover: Boolean? = null,
        val idleErrorCount: Int = 0,
        val productId: Int = 0,
        val rawRegisterDump: String = "",
        // Cable test, pairs A-D: status code (0 terminated, 1 open, 2 short, 3 cross-pair,
        // 7 unsupported) and the reflection's round trip in PHY ticks of 1 ns.
        val cableTestPairCodes: List<Int> = emptyList(),
        val cableTestPairTicks: List<Int> = emptyList()
    )

    data class StaticEngineTelemetry(
        val isRunning: Boolean,
        val vendorProductId: String,
        val interfaceName: String,
        val factoryMac: String,
        val activeMac: String,
        val staticIp: String,
        val cidrPrefix: Int,
        val gateway: String,
        val linkUp: Boolean,
        val speedMbps: Int,
        val rxFrames: Int,
        val txFrames: Int,
        val gatewayPingMs: Float?,
        val dhcpLeaseAcquired: Boolean,
        val dhcpLeases: List<DhcpLease>
    )

    data class DhcpLease(val mac: String, val ip: String, val hostName: String, val expiresAtMillis: Long)

    val MCU_TYPE_PLA = 0x0100
    private val PLA_IDR = 0xC000
    private val PLA_RCR = 0xC010
    private val PLA_CR = 0xE813
    private val PLA_CRWECR = 0xE81C
    val PLA_PHYSTATUS = 0xE808
    private val PLA_CABLE_TEST = 0xD100

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var daemonJob: Job? = null

    // Static-IP configuration, set by startUsbStaticIpDaemon or a DHCP lease.
    @Volatile var activeStaticIp = "0.0.0.0"
    @Volatile var activeStaticGateway = "0.0.0.0"
    @Volatile var activeStaticCidr = 24
    @Volatile var activeStaticMac = ""
    @Volatile var factoryMac = ""
    @Volatile var silentZeroTx = false
    /** 802.1Q tag put on every frame sent, and expected on every frame for the static address; null for untagged. */
    @Volatile var vlanTagOverride: Int? = null
    @Volatile var isClonedMacDhcpClientMode = false
    @Volatile var isInternetSharingNatEnabled = false
    @Volatile var isDhcpServerEnabled = false
    @Volatile var dhcpClientLeaseAcquired = false
    @Volatile var rebindKernelOnJobExit = false

    // Daemon hand-shakes: a PHY read pauses the bulk loop and waits for its ack.
    @Volatile var pauseBulkLoopForPhyTdr = false
    @Volatile var bulkLoopPausedAck = false
    @Volatile var pendingMacAndRxTxRefresh = false
    @Volatile var pendingPhyBounceRequested = false
    @Volatile var isStaticIpEngineRunning = false

    @Volatile var activeIsVendorMode = false
    @Volatile var activeEthConnection: UsbDeviceConnection? = null
    @Volatile var activeEthDevice: UsbDevice? = null
    @Volatile var activeEthInterface: UsbInterface? = null
    @Volatile var activeEthBulkOut: UsbEndpoint? = null

    val outboundRawEthQueue = ConcurrentLinkedQueue<ByteArray>()
    val rxFrameCounter = AtomicInteger(0)
    val txFrameCounter = AtomicInteger(0)
    val dhcpOfferCounter = AtomicInteger(0)
    val dhcpAckCounter = AtomicInteger(0)

    var liveL2TapCallback: ((ByteArray) -> Unit)? = null
    var liveTrafficMonitorTapCallback: ((ByteArray) -> Unit)? = null
    var liveSmartRemoteTapCallback: ((ByteArray) -> Unit)? = null
    var onPassiveL2Discovery: ((DiscoveryNeighbor?, List<TrunkVlanTraffic>, Set<String>) -> Unit)? = null
    var onTelemetryUpdate: ((StaticEngineTelemetry) -> Unit)? = null

    // Gateway probe state
    @Volatile private var gatewayMac: ByteArray? = null
    @Volatile private var gatewayPingSentAtNanos = 0L
    @Volatile private var gatewayPingMs: Float? = null
    @Volatile private var lastLinkUp = false
    @Volatile private var lastSpeedMbps = 0
    private val icmpIdent = 0x4E54

    // DHCP server (Field DHCP tool) and client (cloned-MAC mode)
    @Volatile var dhcpServerIp = "192.168.77.1"
    @Volatile var dhcpPoolStart = "192.168.77.100"
    @Volatile var dhcpPoolSize = 50
    @Volatile var dhcpLeaseSeconds = 3600
    @Volatile var dhcpRouter = "192.168.77.1"
    @Volatile var dhcpDns = "192.168.77.1"
    @Volatile var dhcpServerPrefix = 24
    val dhcpLeases = ConcurrentHashMap<String, DhcpLease>()
    @Volatile private var dhcpClientXid = 0

    // ---- daemon control ----

    fun startUsbStaticIpDaemon(dev: UsbDevice, staticIpStr: String, cidr: Int, gatewayIpStr: String, sniffedMacStr: String) {
        val previous = daemonJob
        previous?.cancel()
        isStaticIpEngineRunning = false
        activeStaticIp = staticIpStr
        activeStaticCidr = cidr
        activeStaticGateway = gatewayIpStr
        gatewayMac = null
        gatewayPingMs = null
        if (!isClonedMacDhcpClientMode) dhcpClientLeaseAcquired = false
        // A blank MAC keeps the adapter's own; bring-up then reads it back into activeStaticMac.
        activeStaticMac = sniffedMacStr
        rebindKernelOnJobExit = false
        val daemon = UsbStaticIpDaemon(this, usbManager, dev, previous, sniffedMacStr.isNotBlank(), cidr, onPassiveL2Discovery, onTelemetryUpdate)
        daemonJob = scope.launch {
            try {
                daemon.run(this)
            } catch (_: SecurityException) {
                // Permission was withdrawn before the daemon could open the adapter.
            }
        }
    }

    fun stopUsbStaticIpDaemon(forceClearUsbCacheAfterReset: Boolean) {
        rebindKernelOnJobExit = forceClearUsbCacheAfterReset
        isStaticIpEngineRunning = false
        // Also cancelled, so a daemon still bringing the adapter up does not start its loop afterwards.
        daemonJob?.cancel()
    }

    fun currentTelemetry(): StaticEngineTelemetry {
        val dev = activeEthDevice
        return StaticEngineTelemetry(
            isRunning = isStaticIpEngineRunning,
            vendorProductId = dev?.let { String.format(Locale.US, "%04X:%04X", it.vendorId, it.productId) } ?: "—",
            interfaceName = dev?.let { "usb-eth (${it.deviceName})" } ?: "usb-eth",
            factoryMac = factoryMac,
            activeMac = activeStaticMac,
            staticIp = activeStaticIp,
            cidrPrefix = activeStaticCidr,
            gateway = activeStaticGateway,
            linkUp = lastLinkUp,
            speedMbps = lastSpeedMbps,
            rxFrames = rxFrameCounter.get(),
            txFrames = txFrameCounter.get(),
            gatewayPingMs = gatewayPingMs,
            dhcpLeaseAcquired = dhcpClientLeaseAcquired,
            dhcpLeases = dhcpLeases.values.sortedBy { it.ip }
        )
    }

    // ---- USB plumbing ----

    fun queryActiveUsbConfiguration(conn: UsbDeviceConnection, dev: UsbDevice): UsbConfiguration? {
        if (dev.configurationCount == 0) return null
        // GET_CONFIGURATION; a failed read falls back to the first configuration.
        val buf = ByteArray(1)
        val id = if (conn.controlTransfer(0x80, 0x08, 0, 0, buf, 1, 200) == 1) buf[0].toInt() and 0xFF else -1
        return (0 until dev.configurationCount).map { dev.getConfiguration(it) }.firstOrNull { it.id == id } ?: dev.getConfiguration(0)
    }

    /** The data interface with a bulk IN and a bulk OUT endpoint, vendor-specific first. */
    fun locateBulkInAndOut(dev: UsbDevice, conn: UsbDeviceConnection, cfg: UsbConfiguration?): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? {
        val interfaces = if (cfg != null) (0 until cfg.interfaceCount).map { cfg.getInterface(it) } else (0 until dev.interfaceCount).map { dev.getInterface(it) }
        return interfaces.sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) 0 else 1 }.firstNotNullOfOrNull { iface ->
            val eps = (0 until iface.endpointCount).map { iface.getEndpoint(it) }.filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val bulkIn = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            val bulkOut = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            if (bulkIn != null && bulkOut != null) Triple(iface, bulkIn, bulkOut) else null
        }
    }

    fun rebindActiveUsbConfiguration(conn: UsbDeviceConnection, dev: UsbDevice) {
        for (i in 0 until dev.interfaceCount) conn.releaseInterface(dev.getInterface(i))
        // SET_CONFIGURATION to the same configuration makes the kernel probe its driver again.
        val cfgId = queryActiveUsbConfiguration(conn, dev)?.id ?: 1
        conn.controlTransfer(0x00, 0x09, cfgId, 0, null, 0, 300)
    }

    fun releaseActiveUsbInterfacesOnly(conn: UsbDeviceConnection, dev: UsbDevice, iface: UsbInterface) {
        conn.releaseInterface(iface)
    }

    // ---- Realtek register window ----

    private fun rtkReadDword(conn: UsbDeviceConnection, mcuType: Int, addr: Int): Int {
        val buf = ByteArray(4)
        if (conn.controlTransfer(0xC0, 0x05, addr and 0xFFFC, mcuType, buf, 4, 300) < 4) return 0
        return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun rtkOcpReadByte(conn: UsbDeviceConnection, mcuType: Int, addr: Int): Int =
        (rtkReadDword(conn, mcuType, addr) ushr ((addr and 3) * 8)) and 0xFF

    private fun rtkOcpReadWord(conn: UsbDeviceConnection, mcuType: Int, addr: Int): Int =
        (rtkReadDword(conn, mcuType, addr) ushr ((addr and 2) * 8)) and 0xFFFF

    private fun rtkOcpWrite(conn: UsbDeviceConnection, mcuType: Int, addr: Int, data: ByteArray) {
        conn.controlTransfer(0x40, 0x05, addr, mcuType, data, data.size, 300)
    }

    private fun rtkOcpWriteWord(conn: UsbDeviceConnection, mcuType: Int, addr: Int, value: Int) =
        rtkOcpWrite(conn, mcuType, addr, byteArrayOf((value and 0xFF).toByte(), ((value ushr 8) and 0xFF).toByte()))

    fun rtkMdioRead(conn: UsbDeviceConnection, reg: Int): Int = rtkOcpReadWord(conn, MCU_TYPE_PLA, 0xB400 + reg * 2)

    private fun rtkMdioWrite(conn: UsbDeviceConnection, reg: Int, value: Int) = rtkOcpWriteWord(conn, MCU_TYPE_PLA, 0xB400 + reg * 2, value)

    fun programRealtekMacRegister(conn: UsbDeviceConnection, mac: ByteArray) {
        if (mac.size != 6) return
        // The ID registers are writable only while CRWECR is in config mode.
        rtkOcpWrite(conn, MCU_TYPE_PLA, PLA_CRWECR, byteArrayOf(0xC0.toByte()))
        rtkOcpWrite(conn, MCU_TYPE_PLA, PLA_IDR, mac)
        rtkOcpWrite(conn, MCU_TYPE_PLA, PLA_CRWECR, byteArrayOf(0))
    }

    fun ensureRealtekRxTxAwake(conn: UsbDeviceConnection) {
        val cr = rtkOcpReadByte(conn, MCU_TYPE_PLA, PLA_CR)
        if (cr and 0x0C != 0x0C) rtkOcpWrite(conn, MCU_TYPE_PLA, PLA_CR, byteArrayOf((cr or 0x0C).toByte()))
    }

    fun restartRealtekPhyAutoNeg(conn: UsbDeviceConnection) {
        rtkMdioWrite(conn, 0, rtkMdioRead(conn, 0) or 0x1200)
    }

    /** Reads the factory MAC once, programs the active one (or keeps the factory MAC when none is set), and opens RX to all frames. */
    fun bringUpRealtekAdapter(conn: UsbDeviceConnection, mac: ByteArray) {
        val idr = ByteArray(8)
        if (factoryMac.isBlank() && conn.controlTransfer(0xC0, 0x05, PLA_IDR, MCU_TYPE_PLA, idr, 8, 300) >= 6) {
            factoryMac = formatMac(idr, 0)
        }
        if (mac.size == 6) programRealtekMacRegister(conn, mac) else activeStaticMac = factoryMac
        // Promiscuous: passive discovery must see CDP/LLDP multicast and other hosts' tagged frames.
        rtkOcpWrite(conn, MCU_TYPE_PLA, PLA_RCR, byteArrayOf(0x0F, 0, 0, 0))
        ensureRealtekRxTxAwake(conn)
        readLinkStatus(conn)
    }

    fun enableAsixPromiscuousRx(conn: UsbDeviceConnection, mac: ByteArray) {
        val node = ByteArray(6)
        if (factoryMac.isBlank() && conn.controlTransfer(0xC0, 0x13, 0, 0, node, 6, 300) == 6) factoryMac = formatMac(node, 0)
        if (mac.size == 6) conn.controlTransfer(0x40, 0x14, 0, 0, mac, 6, 500) else activeStaticMac = factoryMac
        // RX control: promiscuous, all multicast, broadcast, start operation.
        conn.controlTransfer(0x40, 0x10, 0x008B, 0, null, 0, 300)
        lastLinkUp = true
    }

    private fun readLinkStatus(conn: UsbDeviceConnection): Int {
        val status = rtkOcpReadByte(conn, MCU_TYPE_PLA, PLA_PHYSTATUS)
        lastLinkUp = status and 0x02 != 0
        lastSpeedMbps = when {
            !lastLinkUp -> 0
            status and 0x20 != 0 -> 2500
            status and 0x10 != 0 -> 1000
            status and 0x08 != 0 -> 100
            else -> 10
        }
        return status
    }

    // ---- PHY diagnostics ----

    /** Runs [block] on the daemon's connection with its bulk loop paused, or on a connection of its own. */
    private suspend fun <T> withPhyConnection(dev: UsbDevice, block: suspend (UsbDeviceConnection) -> T): T? {
        val shared = activeEthConnection.takeIf { isStaticIpEngineRunning && activeEthDevice?.deviceName == dev.deviceName }
        if (shared != null) {
            pauseBulkLoopForPhyTdr = true
            try {
                for (i in 0 until 25) {
                    if (bulkLoopPausedAck) break
                    delay(12)
                }
                return block(shared)
            } finally {
                pauseBulkLoopForPhyTdr = false
            }
        }
        // Without the user's permission the OS refuses to open the device.
        val own = try {
            usbManager.openDevice(dev)
        } catch (_: SecurityException) {
            null
        } ?: return null
        return try {
            block(own)
        } finally {
            own.close()
        }
    }

    suspend fun readUsbAdapterPhyDiagnostics(dev: UsbDevice, isTdrPulse: Boolean, deepClone: Boolean = false): UsbPhyRawSnapshot =
        withPhyConnection(dev) { conn ->
            if (dev.vendorId == 0x0B95) return@withPhyConnection readAsixPhy(conn, dev)
            val status = readLinkStatus(conn)
            // deepClone dumps every MII register; a plain read keeps to the standard ones.
            val regs = (0 until if (deepClone) 32 else 16).map { rtkMdioRead(conn, it) }
            var codes = emptyList<Int>()
            var ticks = emptyList<Int>()
            if (isTdrPulse) {
                rtkOcpWriteWord(conn, MCU_TYPE_PLA, PLA_CABLE_TEST, 0x0001)
                for (i in 0 until 40) {
                    if (rtkOcpReadWord(conn, MCU_TYPE_PLA, PLA_CABLE_TEST) and 0x8000 != 0) break
                    delay(25)
                }
                codes = (0 until 4).map { rtkOcpReadWord(conn, MCU_TYPE_PLA, PLA_CABLE_TEST + 0x10 + it * 4) }
                ticks = (0 until 4).map { rtkOcpReadWord(conn, MCU_TYPE_PLA, PLA_CABLE_TEST + 0x12 + it * 4) }
            }
            UsbPhyRawSnapshot(
                isConnected = true,
                errorMessage = "",
                phyLinkUp = lastLinkUp,
                speedMbps = lastSpeedMbps,
                fullDuplex = status and 0x01 != 0,
                // PHY-specific status register 0x11, bit 6: the pairs are crossed (MDI-X).
                isAutoMdixCrossover = if (lastLinkUp) rtkMdioRead(conn, 0x11) and 0x40 != 0 else null,
                idleErrorCount = regs[0x0A] and 0xFF,
                productId = dev.productId,
                rawRegisterDump = buildString {
                    append(String.format(Locale.US, "RTL %04X:%04X PHYSTATUS=%02X", dev.vendorId, dev.productId, status))
                    regs.forEachIndexed { r, v -> append(String.format(Locale.US, " MII%02X=%04X", r, v)) }
                    codes.indices.forEach { p -> append(String.format(Locale.US, " CT%d=%d/%d", p, codes[p], ticks[p])) }
                },
                cableTestPairCodes = codes,
                cableTestPairTicks = ticks
            )
        } ?: UsbPhyRawSnapshot(isConnected = false, errorMessage = "Cannot open the USB adapter (permission not granted?)", productId = dev.productId)

    private fun readAsixPhy(conn: UsbDeviceConnection, dev: UsbDevice): UsbPhyRawSnapshot {
        val phyId = ByteArray(2).also { conn.controlTransfer(0xC0, 0x19, 0, 0, it, 2, 300) }[1].toInt() and 0x1F
        val regs = (0 until 16).map { reg ->
            val b = ByteArray(2)
            conn.controlTransfer(0xC0, 0x07, phyId, reg, b, 2, 300)
            (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8)
        }
        lastLinkUp = regs[1] and 0x04 != 0
        lastSpeedMbps = if (!lastLinkUp) 0 else if (regs[5] and 0x0180 != 0) 100 else 10
        return UsbPhyRawSnapshot(
            isConnected = true,
            phyLinkUp = lastLinkUp,
            speedMbps = lastSpeedMbps,
            fullDuplex = regs[5] and 0x0140 != 0,
            productId = dev.productId,
            rawRegisterDump = regs.mapIndexed { r, v -> String.format(Locale.US, "MII%02X=%04X", r, v) }.joinToString(" ", "ASIX ")
        )
    }

    /** High-Z isolation: the MII isolate bit takes the PHY off the wire while the far end pulses it. */
    suspend fun setUsbPhyHighZIsolation(dev: UsbDevice, enableHighZ: Boolean) {
        withPhyConnection(dev) { conn ->
            val bmcr = rtkMdioRead(conn, 0)
            rtkMdioWrite(conn, 0, if (enableHighZ) bmcr or 0x0400 else bmcr and 0x0400.inv())
        }
    }

    // ---- frames on the wire ----

    fun parseMacBytes(mac: String): ByteArray {
        val parts = mac.trim().split(":", "-")
        if (parts.size != 6) return ByteArray(0)
        return try {
            ByteArray(6) { parts[it].toInt(16).toByte() }
        } catch (_: NumberFormatException) {
            ByteArray(0)
        }
    }

    private fun formatMac(buf: ByteArray, off: Int) = (0 until 6).joinToString(":") { String.format(Locale.US, "%02X", buf[off + it].toInt() and 0xFF) }

    /** Splits one bulk IN transfer into Ethernet frames, following each chip's USB framing. */
    fun extractEthernetFramesFromUsbBuffer(vendorId: Int, buf: ByteArray, len: Int): List<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        var off = 0
        when (vendorId) {
            0x0BDA -> while (off + 24 <= len) {
                // 24-byte RX descriptor; its low 15 bits hold the frame length including the 4-byte CRC.
                val pktLen = ((buf[off].toInt() and 0xFF) or ((buf[off + 1].toInt() and 0xFF) shl 8)) and 0x7FFF
                if (pktLen < 18 || off + 24 + pktLen > len) break
                frames += buf.copyOfRange(off + 24, off + 24 + pktLen - 4)
                off = (off + 24 + pktLen + 7) and 7.inv()
            }
            0x0B95 -> while (off + 4 <= len) {
                // 4-byte header: 11-bit length, then its complement.
                val hdr = ByteBuffer.wrap(buf, off, 4).order(ByteOrder.LITTLE_ENDIAN).int
                val pktLen = hdr and 0x7FF
                if ((hdr ushr 16) and 0x7FF != pktLen.inv() and 0x7FF || pktLen == 0 || off + 4 + pktLen > len) break
                frames += buf.copyOfRange(off + 4, off + 4 + pktLen)
                off = (off + 4 + pktLen + 1) and 1.inv()
            }
            else -> frames += buf.copyOf(len)
        }
        return frames
    }

    fun transmitRawEthernetFrame(conn: UsbDeviceConnection, vendorId: Int, bulkEpOut: UsbEndpoint, frame: ByteArray) {
        val tag = vlanTagOverride
        val tagged = if (tag == null) frame else frame.copyOfRange(0, 12) + byteArrayOf(0x81.toByte(), 0, (tag ushr 8).toByte(), tag.toByte()) + frame.copyOfRange(12, frame.size)
        val padded = if (tagged.size < 60) tagged.copyOf(60) else tagged
        val out = when (vendorId) {
            0x0BDA -> ByteBuffer.allocate(8 + padded.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(padded.size or (0xC0000000).toInt()).putInt(0).put(padded).array()
            0x0B95 -> ByteBuffer.allocate(4 + padded.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(padded.size or ((padded.size.inv() and 0x7FF) shl 16)).put(padded).array()
            else -> padded
        }
        if (conn.bulkTransfer(bulkEpOut, out, out.size, 200) >= 0) txFrameCounter.incrementAndGet()
    }

    /** Queues a Smart Remote frame; a zeroed source MAC is filled with the adapter's active MAC. */
    fun sendRawSmartRemoteFrame(frame: ByteArray): Boolean {
        if (!isStaticIpEngineRunning) return false
        if ((6 until 12).all { frame[it] == 0.toByte() }) parseMacBytes(activeStaticMac).takeIf { it.size == 6 }?.copyInto(frame, 6)
        return outboundRawEthQueue.offer(frame)
    }

    private fun myMac(): ByteArray = parseMacBytes(activeStaticMac).takeIf { it.size == 6 } ?: ByteArray(6)

    private fun ipBytes(ip: String): ByteArray = try {
        ip.split(".").map { it.toInt().toByte() }.toByteArray().takeIf { it.size == 4 } ?: ByteArray(4)
    } catch (_: NumberFormatException) {
        ByteArray(4)
    }

    private fun ipString(buf: ByteArray, off: Int) = (0 until 4).joinToString(".") { (buf[off + it].toInt() and 0xFF).toString() }

    private fun ethFrame(dst: ByteArray, type: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(14 + payload.size).put(dst).put(myMac()).putShort(type.toShort()).put(payload).array()

    private fun arpPacket(op: Int, senderIp: ByteArray, targetMac: ByteArray, targetIp: ByteArray): ByteArray =
        ByteBuffer.allocate(28).putShort(1).putShort(0x0800).put(6).put(4).putShort(op.toShort())
            .put(myMac()).put(senderIp).put(targetMac).put(targetIp).array()

    private fun checksum(buf: ByteArray, off: Int, len: Int): Int {
        var sum = 0
        for (i in 0 until len step 2) {
            sum += ((buf[off + i].toInt() and 0xFF) shl 8) or (if (i + 1 < len) buf[off + i + 1].toInt() and 0xFF else 0)
        }
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum.inv() and 0xFFFF
    }

    private fun ipv4Packet(protocol: Int, src: ByteArray, dst: ByteArray, payload: ByteArray): ByteArray {
        val pkt = ByteBuffer.allocate(20 + payload.size).put(0x45).put(0).putShort((20 + payload.size).toShort())
            .putShort(0).putShort(0x4000).put(64).put(protocol.toByte()).putShort(0).put(src).put(dst).put(payload).array()
        val sum = checksum(pkt, 0, 20)
        pkt[10] = (sum ushr 8).toByte(); pkt[11] = sum.toByte()
        return pkt
    }

    private fun icmpEcho(type: Int, ident: Int, seq: Int, data: ByteArray): ByteArray {
        val icmp = ByteBuffer.allocate(8 + data.size).put(type.toByte()).put(0).putShort(0).putShort(ident.toShort()).putShort(seq.toShort()).put(data).array()
        val sum = checksum(icmp, 0, icmp.size)
        icmp[2] = (sum ushr 8).toByte(); icmp[3] = sum.toByte()
        return icmp
    }

    private fun udpPacket(srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size).putShort(srcPort.toShort()).putShort(dstPort.toShort())
            .putShort((8 + payload.size).toShort()).putShort(0).put(payload).array()

    private val broadcastMac = ByteArray(6) { -1 }

    /** Announces the static address and checks the gateway: ARP for its MAC first, then an echo. */
    fun enqueueGratuitousArpAndGatewayProbe() {
        val ip = ipBytes(activeStaticIp)
        if (activeStaticIp != "0.0.0.0") outboundRawEthQueue.offer(ethFrame(broadcastMac, 0x0806, arpPacket(1, ip, ByteArray(6), ip)))
        if (activeStaticGateway == "0.0.0.0") return
        val gwMac = gatewayMac
        if (gwMac == null) {
            outboundRawEthQueue.offer(ethFrame(broadcastMac, 0x0806, arpPacket(1, ip, ByteArray(6), ipBytes(activeStaticGateway))))
        } else {
            gatewayPingSentAtNanos = System.nanoTime()
            outboundRawEthQueue.offer(ethFrame(gwMac, 0x0800, ipv4Packet(1, ip, ipBytes(activeStaticGateway), icmpEcho(8, icmpIdent, 1, ByteArray(32)))))
        }
    }

    /** ARP, ICMP echo and DHCP for the static address, the cloned-MAC client and the field server. */
    fun handleIncomingFrameForStaticIp(
        frame: ByteArray,
        conn: UsbDeviceConnection,
        vendorId: Int,
        bulkEpOut: UsbEndpoint,
        onTelemetryUpdate: ((StaticEngineTelemetry) -> Unit)?
    ) {
        if (frame.size < 18) return
        val isTagged = ((frame[12].toInt() and 0xFF) shl 8 or (frame[13].toInt() and 0xFF)) == 0x8100
        val frameTag = if (isTagged) ((frame[14].toInt() and 0x0F) shl 8) or (frame[15].toInt() and 0xFF) else null
        // With a tag set only that VLAN's frames are ours, untagged otherwise; the tag is stripped.
        if (frameTag != vlanTagOverride) return
        handleUntaggedFrame(if (isTagged) frame.copyOfRange(0, 12) + frame.copyOfRange(16, frame.size) else frame, onTelemetryUpdate)
    }

    private fun handleUntaggedFrame(frame: ByteArray, onTelemetryUpdate: ((StaticEngineTelemetry) -> Unit)?) {
        val type = ((frame[12].toInt() and 0xFF) shl 8) or (frame[13].toInt() and 0xFF)
        val myIp = ipBytes(activeStaticIp)
        val srcMac = frame.copyOfRange(6, 12)
        when (type) {
            0x0806 -> if (frame.size >= 42) {
                val op = frame[21].toInt()
                val senderIp = frame.copyOfRange(28, 32)
                val targetIp = frame.copyOfRange(38, 42)
                if (op == 1 && targetIp.contentEquals(myIp) && activeStaticIp != "0.0.0.0") {
                    outboundRawEthQueue.offer(ethFrame(srcMac, 0x0806, arpPacket(2, myIp, srcMac, senderIp)))
                } else if (op == 2 && ipString(frame, 28) == activeStaticGateway) {
                    gatewayMac = srcMac
                    enqueueGratuitousArpAndGatewayProbe()
                }
            }
            0x0800 -> if (frame.size >= 34) {
                val ihl = (frame[14].toInt() and 0x0F) * 4
                val proto = frame[23].toInt() and 0xFF
                val dstIp = frame.copyOfRange(30, 34)
                val l4 = 14 + ihl
                if (proto == 1 && frame.size >= l4 + 8) {
                    val icmpType = frame[l4].toInt() and 0xFF
                    val totalLen = ((frame[16].toInt() and 0xFF) shl 8) or (frame[17].toInt() and 0xFF)
                    if (icmpType == 8 && dstIp.contentEquals(myIp)) {
                        val ident = ((frame[l4 + 4].toInt() and 0xFF) shl 8) or (frame[l4 + 5].toInt() and 0xFF)
                        val seq = ((frame[l4 + 6].toInt() and 0xFF) shl 8) or (frame[l4 + 7].toInt() and 0xFF)
                        val data = frame.copyOfRange(l4 + 8, minOf(frame.size, 14 + totalLen))
                        outboundRawEthQueue.offer(ethFrame(srcMac, 0x0800, ipv4Packet(1, myIp, frame.copyOfRange(26, 30), icmpEcho(0, ident, seq, data))))
                    } else if (icmpType == 0 && ipString(frame, 26) == activeStaticGateway && gatewayPingSentAtNanos != 0L) {
                        gatewayPingMs = (System.nanoTime() - gatewayPingSentAtNanos) / 1_000_000f
                        gatewayPingSentAtNanos = 0L
                        onTelemetryUpdate?.invoke(currentTelemetry())
                    }
                } else if (proto == 17 && frame.size >= l4 + 8 + 240) {
                    val dstPort = ((frame[l4 + 2].toInt() and 0xFF) shl 8) or (frame[l4 + 3].toInt() and 0xFF)
                    val bootp = frame.copyOfRange(l4 + 8, frame.size)
                    if (dstPort == 68 && isClonedMacDhcpClientMode) handleDhcpClientReply(bootp, onTelemetryUpdate)
                    if (dstPort == 67 && isDhcpServerEnabled) handleDhcpServerRequest(bootp, onTelemetryUpdate)
                }
            }
        }
    }

    // ---- DHCP (RFC 2131): BOOTP header, magic cookie, options ----

    private fun dhcpOptions(bootp: ByteArray): Map<Int, ByteArray> {
        val opts = mutableMapOf<Int, ByteArray>()
        if (bootp.size < 240 || ByteBuffer.wrap(bootp, 236, 4).int != 0x63825363) return opts
        var i = 240
        while (i < bootp.size) {
            val code = bootp[i].toInt() and 0xFF
            if (code == 255) break
            if (code == 0) { i++; continue }
            if (i + 1 >= bootp.size) break
            val len = bootp[i + 1].toInt() and 0xFF
            if (i + 2 + len > bootp.size) break
            opts[code] = bootp.copyOfRange(i + 2, i + 2 + len)
            i += 2 + len
        }
        return opts
    }

    private fun buildBootp(op: Int, xid: Int, yiaddr: ByteArray, siaddr: ByteArray, chaddr: ByteArray, options: List<Pair<Int, ByteArray>>): ByteArray {
        val b = ByteBuffer.allocate(240 + options.sumOf { it.second.size + 2 } + 1)
        b.put(op.toByte()).put(1).put(6).put(0).putInt(xid).putShort(0).putShort(0x8000.toShort())
        b.put(ByteArray(4)).put(yiaddr).put(siaddr).put(ByteArray(4)).put(chaddr.copyOf(16))
        b.put(ByteArray(192)).putInt(0x63825363)
        options.forEach { (code, value) -> b.put(code.toByte()).put(value.size.toByte()).put(value) }
        b.put(0xFF.toByte())
        return b.array()
    }

    private fun prefixMask(prefix: Int): ByteArray = ByteBuffer.allocate(4).putInt(if (prefix == 0) 0 else (-1 shl (32 - prefix))).array()

    fun enqueueDhcpClientDiscover() {
        dhcpClientXid = (1..Int.MAX_VALUE).random()
        val bootp = buildBootp(1, dhcpClientXid, ByteArray(4), ByteArray(4), myMac(), listOf(53 to byteArrayOf(1), 55 to byteArrayOf(1, 3, 6)))
        outboundRawEthQueue.offer(ethFrame(broadcastMac, 0x0800, ipv4Packet(17, ByteArray(4), ByteArray(4) { -1 }, udpPacket(68, 67, bootp))))
    }

    private fun handleDhcpClientReply(bootp: ByteArray, onTelemetryUpdate: ((StaticEngineTelemetry) -> Unit)?) {
        if (ByteBuffer.wrap(bootp, 4, 4).int != dhcpClientXid || !bootp.copyOfRange(28, 34).contentEquals(myMac())) return
        val opts = dhcpOptions(bootp)
        val offered = bootp.copyOfRange(16, 20)
        when (opts[53]?.firstOrNull()?.toInt()) {
            2 -> {
                dhcpOfferCounter.incrementAndGet()
                val server = opts[54] ?: bootp.copyOfRange(20, 24)
                val req = buildBootp(1, dhcpClientXid, ByteArray(4), ByteArray(4), myMac(), listOf(53 to byteArrayOf(3), 50 to offered, 54 to server))
                outboundRawEthQueue.offer(ethFrame(broadcastMac, 0x0800, ipv4Packet(17, ByteArray(4), ByteArray(4) { -1 }, udpPacket(68, 67, req))))
            }
            5 -> {
                dhcpAckCounter.incrementAndGet()
                activeStaticIp = ipString(offered, 0)
                opts[1]?.let { mask -> activeStaticCidr = mask.sumOf { Integer.bitCount(it.toInt() and 0xFF) } }
                opts[3]?.takeIf { it.size >= 4 }?.let { activeStaticGateway = ipString(it, 0) }
                gatewayMac = null
                dhcpClientLeaseAcquired = true
                enqueueGratuitousArpAndGatewayProbe()
                onTelemetryUpdate?.invoke(currentTelemetry())
            }
        }
    }

    private fun handleDhcpServerRequest(bootp: ByteArray, onTelemetryUpdate: ((StaticEngineTelemetry) -> Unit)?) {
        if (bootp[0].toInt() != 1) return
        val opts = dhcpOptions(bootp)
        val msgType = opts[53]?.firstOrNull()?.toInt() ?: return
        val chaddr = bootp.copyOfRange(28, 34)
        val mac = formatMac(chaddr, 0)
        val now = System.currentTimeMillis()
        val ip = dhcpLeases[mac]?.ip ?: run {
            val start = ByteBuffer.wrap(ipBytes(dhcpPoolStart)).int
            val used = dhcpLeases.values.filter { it.expiresAtMillis > now }.map { it.ip }.toSet()
            (0 until dhcpPoolSize).map { ipString(ByteBuffer.allocate(4).putInt(start + it).array(), 0) }.firstOrNull { it !in used }
        } ?: return
        val replyType = when (msgType) {
            1 -> 2
            3 -> 5
            else -> return
        }
        if (replyType == 5) {
            val host = opts[12]?.toString(Charsets.US_ASCII) ?: ""
            dhcpLeases[mac] = DhcpLease(mac, ip, host, now + dhcpLeaseSeconds * 1000L)
            dhcpAckCounter.incrementAndGet()
        } else {
            dhcpOfferCounter.incrementAndGet()
        }
        val server = ipBytes(dhcpServerIp)
        val reply = buildBootp(
            2, ByteBuffer.wrap(bootp, 4, 4).int, ipBytes(ip), server, chaddr,
            listOf(
                53 to byteArrayOf(replyType.toByte()),
                54 to server,
                51 to ByteBuffer.allocate(4).putInt(dhcpLeaseSeconds).array(),
                1 to prefixMask(dhcpServerPrefix),
                3 to ipBytes(dhcpRouter),
                6 to ipBytes(dhcpDns)
            )
        )
        outboundRawEthQueue.offer(ethFrame(broadcastMac, 0x0800, ipv4Packet(17, server, ByteArray(4) { -1 }, udpPacket(67, 68, reply))))
        onTelemetryUpdate?.invoke(currentTelemetry())
    }

    /** The daemon's second look at a whole USB buffer, for DHCP requests the frame pass did not answer. */
    fun scanRawUsbBufferForDhcpRequests(
        buf: ByteArray,
        len: Int,
        conn: UsbDeviceConnection,
        vendorId: Int,
        bulkEpOut: UsbEndpoint,
        onTelemetryUpdate: ((StaticEngineTelemetry) -> Unit)?
    ) {
        for (frame in extractEthernetFramesFromUsbBuffer(vendorId, buf, len)) {
            if (frame.size < 14 + 20 + 8 + 240 || frame[23].toInt() != 17) continue
            val l4 = 14 + (frame[14].toInt() and 0x0F) * 4
            val dstPort = ((frame[l4 + 2].toInt() and 0xFF) shl 8) or (frame[l4 + 3].toInt() and 0xFF)
            if (dstPort == 67) handleDhcpServerRequest(frame.copyOfRange(l4 + 8, frame.size), onTelemetryUpdate)
        }
    }

    // ---- USB serial console cable (Silicon Labs CP210x, or a CDC ACM cable) ----
    private var serialConnection: UsbDeviceConnection? = null
    private var serialIn: UsbEndpoint? = null
    private var serialOut: UsbEndpoint? = null
    private var serialIsCp210x = false

    fun openSerialConsole(dev: UsbDevice): Boolean {
        closeSerialConsole()
        val conn = try {
            usbManager.openDevice(dev)
        } catch (_: SecurityException) {
            null
        } ?: return false
        val (iface, bulkIn, bulkOut) = locateBulkInAndOut(dev, conn, queryActiveUsbConfiguration(conn, dev)) ?: run { conn.close(); return false }
        conn.claimInterface(iface, true)
        serialIsCp210x = dev.vendorId == 0x10C4
        // CP210x: IFC_ENABLE before anything else.
        if (serialIsCp210x) conn.controlTransfer(0x41, 0x00, 0x0001, iface.id, null, 0, 300)
        serialConnection = conn
        serialIn = bulkIn
        serialOut = bulkOut
        return true
    }

    fun setSerialBaud(baud: Int) {
        val conn = serialConnection ?: return
        val rate = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(baud).array()
        // CP210x SET_BAUDRATE; CDC ACM SET_LINE_CODING with 8 data bits, no parity, one stop bit.
        if (serialIsCp210x) conn.controlTransfer(0x41, 0x1E, 0, 0, rate, 4, 300)
        else conn.controlTransfer(0x21, 0x20, 0, 0, rate + byteArrayOf(0, 0, 8), 7, 300)
    }

    fun writeSerial(text: String) {
        val conn = serialConnection ?: return
        val bytes = text.toByteArray(Charsets.US_ASCII)
        conn.bulkTransfer(serialOut, bytes, bytes.size, 500)
    }

    /** What the cable received within [timeoutMs]; empty when nothing came. */
    fun readSerial(timeoutMs: Int): String {
        val conn = serialConnection ?: return ""
        val buf = ByteArray(4096)
        val out = StringBuilder()
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            val n = conn.bulkTransfer(serialIn, buf, buf.size, 50)
            if (n > 0) out.append(String(buf, 0, n, Charsets.ISO_8859_1))
        }
        return out.toString()
    }

    /**
     * Tries the usual console rates, sending a carriage return at each: the right one brings back
     * printable text ending in a CLI prompt, a wrong one brings noise or nothing.
     */
    fun detectSerialBaud(rates: List<Int> = listOf(9600, 115200, 38400, 19200, 57600)): Int? = rates.firstOrNull { baud ->
        setSerialBaud(baud)
        readSerial(60)
        writeSerial("\r")
        val reply = readSerial(400).trim()
        reply.isNotEmpty() && reply.all { it.code in 32..126 || it == '\r' || it == '\n' } && (reply.endsWith("#") || reply.endsWith(">"))
    }

    fun closeSerialConsole() {
        serialConnection?.close()
        serialConnection = null
    }
}
