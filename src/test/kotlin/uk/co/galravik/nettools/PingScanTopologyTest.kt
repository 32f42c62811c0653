/*
 * Runs ping, trace, LAN scan and topology checks against the loopback address of the machine
 * running the tests, with no USB shadows. Each test sets a target on the view model and starts the
 * job. It then waits, with a longer timeout, for the running flag to clear before reading the
 * output lists.
 */
package uk.co.galravik.nettools

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PingScanTopologyTest : AppTestBase() {
    private fun vm() = launchApp("skip_location_benefits_prompt" to true).viewModel()

    @Test
    fun pingShowsRepliesAndAnUnknownNameSaysSo() {
        val vm = vm().apply { setPingTarget("127.0.0.1") }
        vm.runPing()
        waitOnMain(15000) { !vm.isPingRunning }
        // Four replies and 0% loss show that a default run sends four pings.
        assertEquals(4, vm.pingOutput.count { it.startsWith("Reply from 127.0.0.1: ") })
        assertTrue(vm.pingOutput.any { it.contains("4 received, 0% packet loss") })
        assertTrue(vm.pingOutput.last().startsWith("min/avg/max "))

        vm.setPingTarget("no-such-host.invalid")
        vm.runPing()
        waitOnMain(15000) { !vm.isPingRunning }
        // An unresolvable name leaves exactly one line, with no statistics.
        assertEquals(listOf("Cannot resolve \"no-such-host.invalid\": no such host"), vm.pingOutput.toList())
    }

    @Test
    fun traceToLoopbackEndsAtTheFirstHop() {
        val vm = vm().apply { setPingTarget("127.0.0.1") }
        vm.runTrace()
        waitOnMain(15000) { !vm.isPingRunning }
        // Loopback answers at the first hop, so the trace holds one line.
        assertEquals(1, vm.pingOutput.size)
        assertTrue(vm.pingOutput[0].startsWith("1  127.0.0.1  "))
    }

    @Test
    fun scanFindsTheOpenPortAndTheMonitorSeesItClose() {
        // This listening socket is the only open port. The /32 limits the scan to that single
        // address, and closing the socket later is what turns the topology node down.
        val open = ServerSocket(9100, 5, InetAddress.getByName("127.0.0.1"))
        val vm = vm().apply { lanScanCidrInput = "127.0.0.1/32" }
        vm.startLanScan()
        waitOnMain(20000) { !vm.isLanScanRunning }
        val host = vm.lanHosts.single()
        assertEquals("127.0.0.1", host.address)
        assertEquals(listOf(9100), host.openPorts)

        vm.checkTopologyNow()
        waitOnMain { vm.topologyNodes.any { it.port == 9100 && it.up == true } }
        open.close()
        vm.checkTopologyNow()
        waitOnMain { vm.topologyNodes.any { it.port == 9100 && it.up == false } }
    }
}
