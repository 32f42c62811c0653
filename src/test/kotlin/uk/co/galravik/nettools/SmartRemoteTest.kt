/*
 * Tests the dual-phone Smart Remote features by running a second DualPhoneSmartRemoteEngine in the
 * same process as the other phone. It has its own UsbManager behind a ContextWrapper and uses a
 * RelayStandIn as its relay. cable joins two RealtekAdapterStandIn objects with CableLink, one
 * attached to each context, and mangle can alter frames on the way. mainTester launches the app in
 * dual-phone TDR mode with Pro and starts the other engine's responder with a matching code, and
 * qualify runs the TDR test and waits for its report. The responder, the listener and the relay
 * are stopped after each test.
 */
package uk.co.galravik.nettools

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.co.galravik.nettools.engine.DualPhoneSmartRemoteEngine
import uk.co.galravik.nettools.engine.RealUsbAndConsoleEngine
import uk.co.galravik.nettools.engine.UsbHardwareEngine
import uk.co.galravik.nettools.model.CableCategoryNvp
import uk.co.galravik.nettools.model.TdrExecutionMode
import uk.co.galravik.nettools.model.TdrPairHealth
import uk.co.galravik.nettools.stubs.relay.RelayStandIn
import uk.co.galravik.nettools.stubs.usb.CableLink
import uk.co.galravik.nettools.stubs.usb.CablePair
import uk.co.galravik.nettools.stubs.usb.RealtekAdapterStandIn
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbConnection
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbManager
import uk.co.galravik.nettools.ui.NetToolsViewModel

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbManager::class, ShadowStandInUsbConnection::class])
class SmartRemoteTest : AppTestBase() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The other phone: the same app on a second handset, with a USB stack of its own. */
    private val otherPhone = object : ContextWrapper(app) {
        // getSystemService hands out this UsbManager only for USB_SERVICE. getApplicationContext
        // returns the wrapper itself, so code that moves to the application context still sees
        // this USB stack and not the app's.
        val usb = UsbManager(this, null)
        override fun getSystemService(name: String): Any? = if (name == Context.USB_SERVICE) usb else super.getSystemService(name)
        override fun getApplicationContext(): Context = this
    }
    private val relay = RelayStandIn(8765)
    /**
     * cloudRelayUrl points this engine at the local relay on port 8765.
     */
    private val otherEngine = DualPhoneSmartRemoteEngine(otherPhone, UsbHardwareEngine(otherPhone), RealUsbAndConsoleEngine(otherPhone)).apply { cloudRelayUrl = relay.url }

    @After
    fun stopOtherPhone() {
        otherEngine.stopSmartRemoteResponder()
        otherEngine.stopMainTesterDiscoveryListener()
        relay.stop()
    }

    private fun cable(mangle: (ByteArray) -> ByteArray = { it }): Pair<RealtekAdapterStandIn, RealtekAdapterStandIn> {
        // mine is attached to the app and theirs to otherPhone, each with its own device path and
        // MAC.
        val mine = RealtekAdapterStandIn("/dev/bus/usb/001/002", "00:E0:4C:00:00:0A").attach(app)
        val theirs = RealtekAdapterStandIn("/dev/bus/usb/002/002", "00:E0:4C:00:00:0B").attach(otherPhone)
        CableLink.join(mine, theirs, mangle = mangle)
        return mine to theirs
    }

    private fun mainTester(): NetToolsViewModel = launchApp("skip_location_benefits_prompt" to true).viewModel().apply {
        grantProForTest()
        tdrMode = TdrExecutionMode.DUAL_PHONE_REMOTE
        selectedCableCategory = CableCategoryNvp.CAT6
        // The responder's code must equal smartRemoteCodeInput for the main tester to pair with
        // it.
        otherEngine.startSmartRemoteResponder("Wall Jack 7", "4321")
        smartRemoteCodeInput = "4321"
    }

    /**
     * qualify returns as soon as latestTdrReport is non-null, so a second run needs the field
     * cleared first, as the cut-pair check does.
     */
    private fun NetToolsViewModel.qualify() = run {
        runTdrTest()
        waitOnMain(30000) { latestTdrReport != null }
        latestTdrReport!!
    }

    @Test
    fun buzzOverCopperFlashesTheSmartRemoteAndAcksTheMainTester() {
        cable()
        val remote = launchApp("skip_location_benefits_prompt" to true).viewModel().apply {
            smartRemoteLabelInput = "Wall Jack 7"
            smartRemoteCodeInput = "4321"
            startSmartRemote()
        }
        var heard: String? = null
        otherEngine.onRemotePeerDiscovered = { heard = it.copperLinkPeerLabel }
        otherEngine.startMainTesterDiscoveryListener("4321")
        // The "Copper L2" label shows that discovery came over the cable, not over Wi-Fi or the
        // relay.
        waitOnMain(8000) { heard == "Copper L2" }
        // runBlocking waits for the suspend call, which returns whether the remote acked and a
        // message.
        val (acked, message) = runBlocking { otherEngine.buzzRemotePhone() }
        assertTrue(message, acked)
        assertTrue(message.contains("Wall Jack 7"))
        waitOnMain { remote.jackIdBuzzFlashing }
        assertEquals("🔔 JACK-ID LOCATE SIGNAL FROM MAIN TESTER!", remote.jackIdBuzzMessage)
        assertTrue(remote.smartRemoteActivityLogs.any { it.contains("Jack-ID Locate Buzz") })
    }

    @Test
    fun qualificationPassesAGoodCableAndFindsACutPair() {
        val (mine, theirs) = cable()
        val main = mainTester()
        val pass = main.qualify()
        assertTrue(pass.overallStatus, pass.overallStatus.startsWith("PASS • 1000M"))
        // 42.5 m is the length the untouched cable reports, as the CablePair(42.5f) pairs below
        // also use.
        assertEquals(42.5f, pass.exactLengthMeters)
        assertEquals(0, pass.dualEndedBert!!.crcErrors)

        main.latestTdrReport = null
        // Pair C (4-5) cut 12 m from this phone: 30.5 m from the other end.
        mine.cable = List(4) { if (it == 2) CablePair(12f, "OPEN") else CablePair(42.5f) }
        // 12 + 30.5 = 42.5, the full span, so the open distances seen from the two ends agree on
        // one cut point.
        theirs.cable = List(4) { if (it == 2) CablePair(30.5f, "OPEN") else CablePair(42.5f) }
        val cut = main.qualify()
        // Index 2 is pair C. Losing it turns the 1000M pass into a FAIL with a 2-pair downgrade.
        assertTrue(cut.overallStatus + cut.qualificationNote, cut.overallStatus.startsWith("FAIL • 2-PAIR DOWNGRADE"))
        assertEquals(TdrPairHealth.OPEN, cut.wirePairs[2].health)
        assertEquals(12f, cut.wirePairs[2].exactLengthMeters)
        assertTrue(cut.dualEndedMeasurements[2].narrative.contains("Span ≈ 42.5m"))
    }

    @Test
    fun aCorruptedBertFrameCountsAsAnError() {
        // Flip one payload byte in every 50th BERT data frame (type 2 or 3) on the wire.
        var seen = 0
        // seen counts only frames over 100 bytes whose EtherType bytes 12–13 match and whose byte
        // 18 is 2 or 3. On the 50th, 100th and so on of those, byte 80 is flipped in a copy, so
        // the sender's array stays untouched. All other frames pass as they are.
        cable(mangle = { frame ->
            val bert = frame.size > 100 && frame[12] == 0x88.toByte() && frame[13] == 0xB5.toByte() && frame[18].toInt() in 2..3
            if (bert && ++seen % 50 == 0) frame.copyOf().also { it[80] = (it[80].toInt() xor 0x10).toByte() } else frame
        })
        val report = mainTester().qualify()
        assertTrue(report.dualEndedBert!!.crcErrors > 0)
        assertTrue(report.overallStatus, report.overallStatus.startsWith("FAIL • L2 BERT"))
    }

    @Test
    fun withoutAnAdapterTheMainTesterGetsGuidance() {
        // With no cable() call, no adapter is attached on either side.
        val report = mainTester().qualify()
        assertTrue(report.summaryText.startsWith("Attach a USB-C RJ45 Ethernet adapter to Phone A"))
        assertEquals(TdrExecutionMode.DUAL_PHONE_REMOTE, report.executionMode)
    }

    @Test
    fun findsTheRemoteOverWifiTcpAndTheRelayCode() {
        relay.start()
        val main = launchApp("skip_location_benefits_prompt" to true).viewModel()
        otherEngine.startSmartRemoteResponder("Wall Jack 7", "4321")
        // The Smart Remote posts its state to the relay about once a second.
        Thread.sleep(2000)
        main.smartRemoteCodeInput = "4321"
        main.pairByCode()
        // Pairing by code goes through the relay, which gives the peer the "4G/Wi-Fi Code (4321)"
        // label.
        waitOnMain { main.discoveredPeer?.copperLinkPeerLabel == "4G/Wi-Fi Code (4321)" }

        // The code is cleared so that this discovery has to come from the manual loopback address,
        // which is labelled "Wi-Fi LAN".
        main.smartRemoteCodeInput = ""
        main.manualRemoteIpInput = "127.0.0.1"
        main.startPeerDiscovery()
        waitOnMain { main.discoveredPeer?.copperLinkPeerLabel == "Wi-Fi LAN" }
        assertEquals("Wall Jack 7", main.discoveredPeer!!.label)
        main.stopPeerDiscovery()
    }
}
