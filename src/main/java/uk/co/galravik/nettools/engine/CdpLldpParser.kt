package uk.co.galravik.nettools.engine

import java.util.Locale
import uk.co.galravik.nettools.model.DiscoveryNeighbor

/** What one frame tells about the switch port: VLAN tags, a CDP/LLDP or STP neighbour, and subnets in use. */
data class L2ScanResult(
    val detectedVlanIds: List<Int> = emptyList(),
    val cdpOrLldpNeighbor: DiscoveryNeighbor? = null,
    val stpNeighborFallback: DiscoveryNeighbor? = null,
    val observedSubnets: Set<String> = emptySet()
)

/** Passive parser for CDP, LLDP (with 802.1 and LLDP-MED VLANs), STP BPDUs and 802.1Q/802.1ad tags. */
object CdpLldpParser {

    fun scanRawUsbBuffer(buf: ByteArray, len: Int): L2ScanResult {
        val end = minOf(len, buf.size)
        if (end < 14) return L2ScanResult()
        fun u8(i: Int) = buf[i].toInt() and 0xFF
        fun u16(i: Int) = (u8(i) shl 8) or u8(i + 1)
        val vlans = mutableListOf<Int>()
        var typeAt = 12
        // Stacked tags (QinQ) are read outer first.
        while (typeAt + 4 <= end && (u16(typeAt) == 0x8100 || u16(typeAt) == 0x88A8)) {
            vlans += u16(typeAt + 2) and 0x0FFF
            typeAt += 4
        }
        if (typeAt + 2 > end) return L2ScanResult(vlans)
        val etherType = u16(typeAt)
        val payload = typeAt + 2
        return try {
            when {
                etherType == 0x88CC -> L2ScanResult(vlans, cdpOrLldpNeighbor = parseLldp(buf, payload, end)?.copy(macAddress = mac(buf, 6)))
                etherType == 0x0806 && payload + 18 <= end -> L2ScanResult(vlans, observedSubnets = subnetOf(buf, payload + 14))
                etherType == 0x0800 && payload + 16 <= end -> L2ScanResult(vlans, observedSubnets = subnetOf(buf, payload + 12))
                etherType < 1536 && payload + 8 <= end && u16(payload) == 0xAAAA && u16(payload + 6) == 0x2000 ->
                    L2ScanResult(vlans, cdpOrLldpNeighbor = parseCdp(buf, payload + 8, end)?.copy(macAddress = mac(buf, 6)))
                etherType < 1536 && payload + 3 <= end && u16(payload) == 0x4242 ->
                    L2ScanResult(vlans, stpNeighborFallback = parseStp(buf, payload + 3, end))
                else -> L2ScanResult(vlans)
            }
        } catch (_: IndexOutOfBoundsException) {
            // A frame cut short keeps its VLAN tags and loses only the neighbour.
            L2ScanResult(vlans)
        }
    }

    // A sender of 0.0.0.0 (an ARP probe, a DHCP client) tells no subnet.
    private fun subnetOf(buf: ByteArray, at: Int): Set<String> =
        if (buf[at].toInt() == 0) emptySet() else setOf("${buf[at].toInt() and 0xFF}.${buf[at + 1].toInt() and 0xFF}.${buf[at + 2].toInt() and 0xFF}.0/24")

    private fun ipv4(buf: ByteArray, at: Int) = (0 until 4).joinToString(".") { (buf[at + it].toInt() and 0xFF).toString() }

    private fun text(buf: ByteArray, from: Int, to: Int) = String(buf, from, to - from, Charsets.UTF_8).trim('\u0000', ' ', '\n')

    /** LLDP: 7-bit type, 9-bit length TLVs until End (type 0). */
    private fun parseLldp(buf: ByteArray, start: Int, end: Int): DiscoveryNeighbor? {
        var chassis = ""; var port = ""; var portDesc = ""; var name = ""; var desc = ""; var mgmt = ""
        var nativeVlan: Int? = null; var voiceVlan: Int? = null
        var i = start
        while (i + 2 <= end) {
            val hdr = ((buf[i].toInt() and 0xFF) shl 8) or (buf[i + 1].toInt() and 0xFF)
            val type = hdr ushr 9
            val len = hdr and 0x1FF
            val v = i + 2
            if (type == 0 || v + len > end) break
            when (type) {
                1 -> chassis = if ((buf[v].toInt() and 0xFF) == 4 && len == 7) mac(buf, v + 1) else text(buf, v + 1, v + len)
                2 -> port = if ((buf[v].toInt() and 0xFF) == 3 && len == 7) mac(buf, v + 1) else text(buf, v + 1, v + len)
                4 -> portDesc = text(buf, v, v + len)
                5 -> name = text(buf, v, v + len)
                6 -> desc = text(buf, v, v + len).lineSequence().first()
                8 -> if ((buf[v].toInt() and 0xFF) == 5 && (buf[v + 1].toInt() and 0xFF) == 1) mgmt = ipv4(buf, v + 2)
                127 -> if (len >= 4) {
                    val oui = ((buf[v].toInt() and 0xFF) shl 16) or ((buf[v + 1].toInt() and 0xFF) shl 8) or (buf[v + 2].toInt() and 0xFF)
                    val sub = buf[v + 3].toInt() and 0xFF
                    // IEEE 802.1 Port VLAN ID; TIA LLDP-MED network policy for voice (application 1).
                    if (oui == 0x0080C2 && sub == 1 && len >= 6) nativeVlan = ((buf[v + 4].toInt() and 0xFF) shl 8) or (buf[v + 5].toInt() and 0xFF)
                    if (oui == 0x0012BB && sub == 2 && len >= 7 && (buf[v + 4].toInt() and 0xFF) == 1) {
                        voiceVlan = (((buf[v + 5].toInt() and 0xFF) shl 8) or (buf[v + 6].toInt() and 0xFF)) ushr 1 and 0x0FFF
                    }
                }
            }
            i = v + len
        }
        if (name.isBlank() && chassis.isBlank()) return null
        return DiscoveryNeighbor("LLDP", name.ifBlank { chassis }, port.ifBlank { portDesc }, desc, mgmt, nativeVlan, voiceVlan)
    }

    /** CDP: version, TTL, checksum, then 16-bit type / 16-bit length TLVs (length counts the header). */
    private fun parseCdp(buf: ByteArray, start: Int, end: Int): DiscoveryNeighbor? {
        fun u16(i: Int) = ((buf[i].toInt() and 0xFF) shl 8) or (buf[i + 1].toInt() and 0xFF)
        var device = ""; var port = ""; var platform = ""; var mgmt = ""
        var nativeVlan: Int? = null; var voiceVlan: Int? = null
        var i = start + 4
        while (i + 4 <= end) {
            val type = u16(i)
            val len = u16(i + 2)
            if (len < 4 || i + len > end) break
            val v = i + 4
            when (type) {
                0x0001 -> device = text(buf, v, i + len)
                0x0002, 0x0016 -> firstCdpIpv4(buf, v, i + len)?.let { if (mgmt.isBlank() || type == 0x0016) mgmt = it }
                0x0003 -> port = text(buf, v, i + len)
                0x0006 -> platform = text(buf, v, i + len)
                0x000A -> nativeVlan = u16(v)
                0x000E -> voiceVlan = u16(v + 1)
            }
            i += len
        }
        if (device.isBlank()) return null
        return DiscoveryNeighbor("CDP", device, port, platform, mgmt, nativeVlan, voiceVlan)
    }

    private fun firstCdpIpv4(buf: ByteArray, start: Int, end: Int): String? {
        var i = start + 4
        while (i + 2 <= end) {
            val protoLen = buf[i + 1].toInt() and 0xFF
            val addrLenAt = i + 2 + protoLen
            if (addrLenAt + 2 > end) return null
            val addrLen = ((buf[addrLenAt].toInt() and 0xFF) shl 8) or (buf[addrLenAt + 1].toInt() and 0xFF)
            // NLPID 0xCC is IPv4.
            if (protoLen == 1 && (buf[i + 2].toInt() and 0xFF) == 0xCC && addrLen == 4 && addrLenAt + 6 <= end) return ipv4(buf, addrLenAt + 2)
            i = addrLenAt + 2 + addrLen
        }
        return null
    }

    /** STP BPDU: the sending bridge's id and port, when nothing better is heard. */
    private fun parseStp(buf: ByteArray, start: Int, end: Int): DiscoveryNeighbor? {
        if (start + 31 > end) return null
        val bridgeAt = start + 17
        val priority = ((buf[bridgeAt].toInt() and 0xFF) shl 8) or (buf[bridgeAt + 1].toInt() and 0xFF)
        val portId = ((buf[start + 25].toInt() and 0xFF) shl 8) or (buf[start + 26].toInt() and 0xFF)
        return DiscoveryNeighbor(
            protocol = "STP",
            deviceId = "Bridge ${priority and 0xF000}.${mac(buf, bridgeAt + 2)}",
            portId = String.format(Locale.US, "Port %d (0x%04X)", portId and 0x0FFF, portId)
        )
    }

    private fun mac(buf: ByteArray, at: Int) = (0 until 6).joinToString(":") { String.format(Locale.US, "%02X", buf[at + it].toInt() and 0xFF) }
}
