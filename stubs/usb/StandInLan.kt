// Stand-in for the LAN beyond the adapter's RJ45 jack: a switch port that sends CDP and LLDP every
// few seconds (switch name, port, platform, native and voice VLAN, a management address on this
// machine) and VLAN-tagged ARP from hosts on three VLANs, and a gateway that answers ARP and ping,
// serves DHCP (192.168.50.100 up) and can itself ARP for and ping the phone. As a bench link
// ([benchPc]) the jack instead leads to one PC that asks for a DHCP lease every 2 s until it has one.
package uk.co.galravik.nettools.stubs.usb

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class StandInLan(private val adapter: RealtekAdapterStandIn, private val benchPc: Boolean = false) {
    companion object {
        const val SWITCH_NAME = "CORE-SW-01.lab"
        const val SWITCH_PORT = "GigabitEthernet1/0/12"
        const val SWITCH_PLATFORM = "cisco WS-C3850-48P"
        const val MANAGEMENT_IP = "127.0.0.1"
        const val NATIVE_VLAN = 10
        const val VOICE_VLAN = 20
        const val GATEWAY_IP = "192.168.50.1"
        const val PC_MAC = "00:1A:2B:00:20:01"
        val TRUNK_VLANS = mapOf(10 to "10.10.10", 20 to "10.20.20", 30 to "10.30.30")
    }

    val gatewayMac = mac("00:1A:2B:00:00:01")
    private val switchMac = mac("00:1A:2B:00:00:FE")
    private val hostMac = mac("00:1A:2B:00:10:05")
    private val broadcast = ByteArray(6) { -1 }
    @Volatile private var arpAnswer: CompletableFuture<ByteArray>? = null
    @Volatile private var pingAnswer: CompletableFuture<Boolean>? = null
    @Volatile private var running = true
    private val gatewayLeases = mutableMapOf<String, String>()
    /** The address the bench PC was given, once it has one. */
    @Volatile var pcLease: String? = null
        private set
    private val advertiser = Thread {
        while (running) {
            if (benchPc) {
                if (pcLease == null) adapter.deliverToHost(dhcpFrame(mac(PC_MAC), broadcast, 1, ByteArray(4), ByteArray(4), listOf(53 to byteArrayOf(1), 12 to "FIELD-PC".toByteArray())))
            } else {
                advertise()
            }
            try { Thread.sleep(if (benchPc) 2000 else 3000) } catch (_: InterruptedException) { break }
        }
    }.apply { isDaemon = true }

    init {
        adapter.farEnd = ::fromPhone
    }

    fun start(): StandInLan = apply { advertiser.start() }

    fun stop() {
        running = false
        advertiser.interrupt()
    }

    private fun mac(s: String) = s.split(":").map { it.toInt(16).toByte() }.toByteArray()
    private fun ip(s: String) = s.split(".").map { it.toInt().toByte() }.toByteArray()
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    private fun eth(dst: ByteArray, src: ByteArray, type: Int, body: ByteArray, vlan: Int? = null): ByteArray {
        val out = ByteBuffer.allocate(18 + body.size).put(dst).put(src)
        if (vlan != null) out.putShort(0x8100.toShort()).putShort(vlan.toShort())
        out.putShort(type.toShort()).put(body)
        return out.array().copyOf(out.position())
    }

    private fun arp(op: Int, sha: ByteArray, spa: ByteArray, tha: ByteArray, tpa: ByteArray) =
        ByteBuffer.allocate(28).putShort(1).putShort(0x0800).put(6).put(4).putShort(op.toShort()).put(sha).put(spa).put(tha).put(tpa).array()

    private fun sum16(b: ByteArray, from: Int, to: Int): Int {
        var s = 0
        var i = from
        while (i < to) { s += ((b[i].toInt() and 0xFF) shl 8) or (if (i + 1 < to) b[i + 1].toInt() and 0xFF else 0); i += 2 }
        while (s > 0xFFFF) s = (s and 0xFFFF) + (s ushr 16)
        return s.inv() and 0xFFFF
    }

    private fun icmpIp(src: ByteArray, dst: ByteArray, type: Int, rest: ByteArray): ByteArray {
        val icmp = byteArrayOf(type.toByte(), 0, 0, 0) + rest
        sum16(icmp, 0, icmp.size).let { icmp[2] = (it ushr 8).toByte(); icmp[3] = it.toByte() }
        val hdr = ByteBuffer.allocate(20).put(0x45).put(0).putShort((20 + icmp.size).toShort()).putInt(0).put(64).put(1).putShort(0).put(src).put(dst).array()
        sum16(hdr, 0, 20).let { hdr[10] = (it ushr 8).toByte(); hdr[11] = it.toByte() }
        return hdr + icmp
    }

    /** Every frame the phone puts on the wire. */
    private fun fromPhone(frame: ByteArray) {
        if (frame.size < 42) return
        val type = u16(frame, 12)
        val gw = ip(GATEWAY_IP)
        if (type == 0x0806) {
            val op = u16(frame, 20)
            val sha = frame.copyOfRange(22, 28)
            val spa = frame.copyOfRange(28, 32)
            if (op == 1 && frame.copyOfRange(38, 42).contentEquals(gw)) {
                adapter.deliverToHost(eth(sha, gatewayMac, 0x0806, arp(2, gatewayMac, gw, sha, spa)))
            } else if (op == 2) {
                arpAnswer?.complete(sha)
            }
        } else if (type == 0x0800 && frame[23].toInt() == 17 && frame.size >= 42 + 240) {
            val port = u16(frame, 36)
            val bootp = frame.copyOfRange(42, frame.size)
            if (port == 67 && !benchPc) gatewayDhcp(bootp) else if (port == 68 && benchPc) pcDhcp(bootp)
        } else if (type == 0x0800 && frame[23].toInt() == 1) {
            val l4 = 14 + (frame[14].toInt() and 0x0F) * 4
            val end = 14 + u16(frame, 16)
            if (frame.size < end || sum16(frame, l4, end) != 0) return
            val src = frame.copyOfRange(26, 30)
            if (frame[l4].toInt() == 8 && frame.copyOfRange(30, 34).contentEquals(gw)) {
                adapter.deliverToHost(eth(frame.copyOfRange(6, 12), gatewayMac, 0x0800, icmpIp(gw, src, 0, frame.copyOfRange(l4 + 4, end))))
            } else if (frame[l4].toInt() == 0) {
                pingAnswer?.complete(true)
            }
        }
    }

    /** The gateway ARPs for [targetIp]; returns the MAC the phone answered with, or null. */
    fun arpFromGateway(targetIp: String): ByteArray? {
        val answer = CompletableFuture<ByteArray>().also { arpAnswer = it }
        adapter.deliverToHost(eth(broadcast, gatewayMac, 0x0806, arp(1, gatewayMac, ip(GATEWAY_IP), ByteArray(6), ip(targetIp))))
        return runCatching { answer.get(3, TimeUnit.SECONDS) }.getOrNull()
    }

    /** The gateway pings [targetIp] at [targetMac]; true when the echo reply comes back. */
    fun pingFromGateway(targetIp: String, targetMac: ByteArray): Boolean {
        val answer = CompletableFuture<Boolean>().also { pingAnswer = it }
        val echo = byteArrayOf(0, 0x2A, 0, 1) + "stand-in ping".toByteArray()
        adapter.deliverToHost(eth(targetMac, gatewayMac, 0x0800, icmpIp(ip(GATEWAY_IP), ip(targetIp), 8, echo)))
        return runCatching { answer.get(3, TimeUnit.SECONDS) }.getOrDefault(false)
    }

    // ---- DHCP: BOOTP (236 bytes), magic cookie, options ----
    private fun dhcpFrame(src: ByteArray, dst: ByteArray, op: Int, xid: ByteArray, yiaddr: ByteArray, options: List<Pair<Int, ByteArray>>, chaddr: ByteArray = src): ByteArray {
        val opts = options.flatMap { (code, v) -> listOf(code.toByte(), v.size.toByte()) + v.toList() } + 0xFF.toByte()
        val bootp = ByteBuffer.allocate(240 + opts.size).put(op.toByte()).put(1).put(6).put(0).put(xid).putInt(0)
            .put(ByteArray(4)).put(yiaddr).put(ByteArray(8)).put(chaddr).put(ByteArray(10 + 192)).putInt(0x63825363).put(opts.toByteArray()).array()
        val srcIp = if (op == 2) ip(GATEWAY_IP) else ByteArray(4)
        val udp = ByteBuffer.allocate(8 + bootp.size).putShort((if (op == 2) 67 else 68).toShort()).putShort((if (op == 2) 68 else 67).toShort())
            .putShort((8 + bootp.size).toShort()).putShort(0).put(bootp).array()
        val hdr = ByteBuffer.allocate(20).put(0x45).put(0).putShort((20 + udp.size).toShort()).putInt(0).put(64).put(17).putShort(0).put(srcIp).put(ByteArray(4) { -1 }).array()
        sum16(hdr, 0, 20).let { hdr[10] = (it ushr 8).toByte(); hdr[11] = it.toByte() }
        return eth(dst, src, 0x0800, hdr + udp)
    }

    private fun options(bootp: ByteArray): Map<Int, ByteArray> {
        val out = mutableMapOf<Int, ByteArray>()
        var i = 240
        while (i + 1 < bootp.size && bootp[i] != 0xFF.toByte()) {
            val len = bootp[i + 1].toInt() and 0xFF
            out[bootp[i].toInt() and 0xFF] = bootp.copyOfRange(i + 2, minOf(bootp.size, i + 2 + len))
            i += 2 + len
        }
        return out
    }

    /** The gateway's DHCP server: DISCOVER gets an OFFER, REQUEST an ACK, one address per client MAC. */
    private fun gatewayDhcp(bootp: ByteArray) {
        val client = bootp.copyOfRange(28, 34)
        val key = client.joinToString(":") { "%02X".format(it) }
        val offer = gatewayLeases.getOrPut(key) { "192.168.50.${100 + gatewayLeases.size}" }
        val reply = when (options(bootp)[53]?.firstOrNull()?.toInt()) { 1 -> 2; 3 -> 5; else -> return }
        adapter.deliverToHost(dhcpFrame(gatewayMac, broadcast, 2, bootp.copyOfRange(4, 8), ip(offer), listOf(
            53 to byteArrayOf(reply.toByte()), 54 to ip(GATEWAY_IP), 51 to byteArrayOf(0, 0, 0x0E, 0x10),
            1 to byteArrayOf(-1, -1, -1, 0), 3 to ip(GATEWAY_IP), 6 to ip(GATEWAY_IP)), chaddr = client))
    }

    /** The bench PC's DHCP client: takes the offer, requests it, and keeps the acknowledged address. */
    private fun pcDhcp(bootp: ByteArray) {
        if (!bootp.copyOfRange(28, 34).contentEquals(mac(PC_MAC))) return
        val offered = bootp.copyOfRange(16, 20)
        when (options(bootp)[53]?.firstOrNull()?.toInt()) {
            2 -> adapter.deliverToHost(dhcpFrame(mac(PC_MAC), broadcast, 1, bootp.copyOfRange(4, 8), ByteArray(4), listOf(53 to byteArrayOf(3), 50 to offered, 12 to "FIELD-PC".toByteArray())))
            5 -> pcLease = offered.joinToString(".") { (it.toInt() and 0xFF).toString() }
        }
    }

    private fun advertise() {
        adapter.deliverToHost(cdpFrame())
        adapter.deliverToHost(lldpFrame())
        TRUNK_VLANS.forEach { (vlan, net) ->
            adapter.deliverToHost(eth(broadcast, hostMac, 0x0806, arp(1, hostMac, ip("$net.5"), ByteArray(6), ip("$net.1")), vlan))
        }
    }

    internal fun cdpFrame(): ByteArray {
        val tlvs = ByteArrayOutputStream()
        fun tlv(type: Int, value: ByteArray) = tlvs.write(ByteBuffer.allocate(4 + value.size).putShort(type.toShort()).putShort((4 + value.size).toShort()).put(value).array())
        tlv(0x0001, SWITCH_NAME.toByteArray())
        tlv(0x0003, SWITCH_PORT.toByteArray())
        tlv(0x0006, SWITCH_PLATFORM.toByteArray())
        tlv(0x000A, ByteBuffer.allocate(2).putShort(NATIVE_VLAN.toShort()).array())
        tlv(0x000E, ByteBuffer.allocate(3).put(1).putShort(VOICE_VLAN.toShort()).array())
        tlv(0x0016, ByteBuffer.allocate(13).putInt(1).put(1).put(1).put(0xCC.toByte()).putShort(4).put(ip(MANAGEMENT_IP)).array())
        val cdp = byteArrayOf(2, 180.toByte(), 0, 0) + tlvs.toByteArray()
        val llc = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 3, 0, 0, 0x0C, 0x20, 0) + cdp
        return eth(mac("01:00:0C:CC:CC:CC"), switchMac, llc.size, llc)
    }

    internal fun lldpFrame(): ByteArray {
        val out = ByteArrayOutputStream()
        fun tlv(type: Int, value: ByteArray) = out.write(ByteBuffer.allocate(2 + value.size).putShort(((type shl 9) or value.size).toShort()).put(value).array())
        tlv(1, byteArrayOf(4) + switchMac)
        tlv(2, byteArrayOf(5) + SWITCH_PORT.toByteArray())
        tlv(3, byteArrayOf(0, 120))
        tlv(5, SWITCH_NAME.toByteArray())
        tlv(6, SWITCH_PLATFORM.toByteArray())
        tlv(8, byteArrayOf(5, 1) + ip(MANAGEMENT_IP) + byteArrayOf(2, 0, 0, 0, 1, 0))
        tlv(127, byteArrayOf(0x00, 0x80.toByte(), 0xC2.toByte(), 1, 0, NATIVE_VLAN.toByte()))
        tlv(127, byteArrayOf(0x00, 0x12, 0xBB.toByte(), 2, 1) + ByteBuffer.allocate(2).putShort((VOICE_VLAN shl 1).toShort()).array() + byteArrayOf(0x2E))
        tlv(0, ByteArray(0))
        return eth(mac("01:80:C2:00:00:0E"), switchMac, 0x88CC, out.toByteArray())
    }
}
