/*
 * Feeds raw Ethernet frames straight to CdpLldpParser.scanRawUsbBuffer and checks what it
 * extracts: a CDP neighbour with its VLANs, an STP bridge used as a fallback neighbour, stacked
 * VLAN tags with the sender's subnet, and truncated or too-short input.
 */
package uk.co.galravik.nettools.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.galravik.nettools.stubs.usb.RealtekAdapterStandIn
import uk.co.galravik.nettools.stubs.usb.StandInLan

@RunWith(RobolectricTestRunner::class)
class CdpLldpParserTest {
    /**
     * Only used to build frames; its adapter is never attached to an app.
     */
    private val lan = StandInLan(RealtekAdapterStandIn())
    /**
     * Strips spaces and parses each pair of characters as one byte, so "0A" gives 10 and "FF"
     * gives -1.
     */
    private fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Passes the array's full size as the length, so the whole buffer is scanned.
     */
    private fun scan(frame: ByteArray) = CdpLldpParser.scanRawUsbBuffer(frame, frame.size)

    @Test
    fun cdpGivesTheSwitchPortAndVlans() {
        // The Discovery screen ends on the LLDP neighbour; CDP is checked here.
        val n = scan(lan.cdpFrame()).cdpOrLldpNeighbor!!
        assertEquals("CDP", n.protocol)
        assertEquals(StandInLan.SWITCH_NAME, n.deviceId)
        assertEquals(StandInLan.SWITCH_PORT, n.portId)
        assertEquals(StandInLan.SWITCH_PLATFORM, n.platform)
        assertEquals("127.0.0.1", n.managementIp)
        assertEquals(10, n.nativeVlan)
        assertEquals(20, n.voiceVlan)
    }

    @Test
    fun stpBpduIsTheFallbackNeighbour() {
        val bpdu = hex("0180C2000000 001A2B0000FE 0026 424203 0000 00 00 00 8000001A2B0000FE 00000000 8000001A2B0000FE 800C 0000 1400 0200 0F00")
        val result = scan(bpdu)
        // With no CDP or LLDP neighbour in the frame, only stpNeighborFallback is filled.
        assertNull(result.cdpOrLldpNeighbor)
        assertEquals("Bridge 32768.00:1A:2B:00:00:FE", result.stpNeighborFallback!!.deviceId)
        assertEquals("Port 12 (0x800C)", result.stpNeighborFallback!!.portId)
    }

    @Test
    fun stackedTagsAndTheSenderSubnet() {
        // 802.1ad outer tag 100, 802.1Q inner tag 30, then an ARP from 10.30.30.5.
        val qinq = hex("FFFFFFFFFFFF 001A2B001005 88A8 0064 8100 001E 0806 0001 0800 06 04 0001 001A2B001005 0A1E1E05 000000000000 0A1E1E01")
        val result = scan(qinq)
        // Tags are listed outer first: 100, then 30.
        assertEquals(listOf(100, 30), result.detectedVlanIds)
        assertEquals(setOf("10.30.30.0/24"), result.observedSubnets)
    }

    @Test
    fun truncatedFrameKeepsItsTagAndDropsTheNeighbour() {
        // A 16-byte tagged header is followed by bytes 12 to 39 of a CDP frame. The VLAN tag is
        // still read, but the cut-off CDP body yields no neighbour.
        val tagged = hex("01000CCCCCCC 001A2B0000FE 8100 000A") + lan.cdpFrame().copyOfRange(12, 40)
        val result = scan(tagged)
        assertEquals(listOf(10), result.detectedVlanIds)
        assertNull(result.cdpOrLldpNeighbor)
        // A ten-byte buffer of zeros gives a result equal to a default L2ScanResult, with nothing
        // detected.
        assertEquals(L2ScanResult(), scan(ByteArray(10)))
    }
}
