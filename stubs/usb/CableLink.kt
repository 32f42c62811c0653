// Stand-in for the Ethernet cable between two adapters: in one JVM the two adapters are joined
// directly; between two app instances (two ./start runs) each end forwards its frames as UDP
// datagrams over loopback to the other end's port.
package uk.co.galravik.nettools.stubs.usb

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

object CableLink {
    /**
     * Joins two adapters in one JVM. On a straight cable auto-MDIX resolves MDI at one end and
     * MDI-X at the other; on a crossover both ends stay MDI. [mangle] may alter frames in transit.
     */
    fun join(a: RealtekAdapterStandIn, b: RealtekAdapterStandIn, crossover: Boolean = false, mangle: (ByteArray) -> ByteArray = { it }) {
        a.farEnd = { b.deliverToHost(mangle(it)) }
        b.farEnd = { a.deliverToHost(mangle(it)) }
        a.farEndIsolated = { b.isolated }
        b.farEndIsolated = { a.isolated }
        a.crossedPairs = false
        b.crossedPairs = !crossover
    }

    /** This end listens on 127.0.0.1:[localPort] and sends to 127.0.0.1:[peerPort]. */
    fun overLoopback(adapter: RealtekAdapterStandIn, localPort: Int, peerPort: Int) {
        val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), localPort))
        val peer = InetSocketAddress(InetAddress.getLoopbackAddress(), peerPort)
        adapter.farEnd = { frame -> runCatching { socket.send(DatagramPacket(frame, frame.size, peer)) } }
        thread(isDaemon = true, name = "cable-$localPort") {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val pkt = DatagramPacket(buf, buf.size)
                if (runCatching { socket.receive(pkt) }.isFailure) break
                adapter.deliverToHost(pkt.data.copyOf(pkt.length))
            }
        }
    }
}
