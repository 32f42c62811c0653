package uk.co.galravik.nettools.engine

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

// This file shows part 6 of 10 of the DualPhoneSmartRemoteEngine class. This part handles the
// commands that arrive from the peer phone and sends the replies and acknowledgements back.
// Members used here but declared in other parts:
//   private fun logRemoteEvent(msg: String)
//   fun playJackIdChimeAndVibrate()
//   internal fun findAttachedEthernetHardware(): Pair<DetectedUsbHardware, UsbDevice?>
//   private suspend fun buildCurrentLocalStatus(viaLabel: String): SmartRemotePeerStatus
//   internal fun parseMacOrBroadcast(macStr: String): ByteArray
//   fun sendControlOverCopper(envelope: ControlEnvelope, bs: ByteArray? = null): Boolean
//   internal fun sendBertBurstOnCopper(frameType: Byte, destMac: ByteArray, runId: Int, frameCount: Int, payloadBytes: Int)
//   suspend fun sendControlToPeerAllChannels(envelope: ControlEnvelope, s: String? = null)
//   class ControlEnvelope
class DualPhoneSmartRemoteEngine(
    private val usbEngine: UsbHardwareEngine,
    internal val rawUsbEngine: RealUsbAndConsoleEngine
) {

    companion object {
        private val BROADCAST_MAC = byteArrayOf(-1, -1, -1, -1, -1, -1)
    }

    // Callback invoked when the Main Tester sends a Jack-ID Locate Buzz
    private var onJackIdBuzzTriggered: ((mainTesterNote: String) -> Unit)? = null

    // Connected Peer State
    private val localPeerId: String = UUID.randomUUID().toString().substring(0, 8).uppercase()
    @Volatile private var activePairingCode: String = "8888"
    @Volatile private var activeSmartRemoteLabel: String? = null

    // ==========================================================
    // REVERSE-DIRECTION HARDWARE INTERROGATION & BERT ENGINES
    // ==========================================================

    // Active test sessions
    @Volatile internal var activeBertRunId: Int = 0
    @Volatile private var remoteBaselineIdleErrors: Int = 0
    @Volatile internal var lastKnownPeerCopperMac: ByteArray? = null
    internal val bertRxFrameCount = AtomicInteger(0)
    internal val bertPayloadBitErrors = AtomicInteger(0)

    /**
     * Command Router:
     * Dispatches incoming remote commands to the local hardware and sends diagnostic reports back to the peer.
     */
    private suspend fun handleCommandOnSmartRemote(env: ControlEnvelope, followupTransport: String) {
        when (env.type) {
            "QUERY_STATUS" -> {
                logRemoteEvent("Main Tester connected via $followupTransport — sending PHY status")
                val pair = findAttachedEthernetHardware()
                val usbDev = pair.second
                val phyRaw = if (usbDev != null && usbEngine.hasUsbPermission(usbDev)) {
                    rawUsbEngine.readUsbAdapterPhyDiagnostics(usbDev, isTdrPulse = false)
                } else null

                val reply = ControlEnvelope(
                    type = "STATUS_REPLY",
                    fromPeerId = localPeerId,
                    toPairingCode = activePairingCode,
                    requestId = env.requestId,
                    status = buildCurrentLocalStatus(followupTransport),
                    phyRaw = phyRaw
                )
                sendControlToPeerAllChannels(reply)
            }

            "EXECUTE_DUAL_TDR" -> {
                logRemoteEvent("Running Synchronized Dual-Ended Hardware TDR...")
                val ack = ControlEnvelope(
                    type = "ACK_DUAL_TDR",
                    fromPeerId = localPeerId,
                    toPairingCode = activePairingCode,
                    requestId = env.requestId,
                    status = buildCurrentLocalStatus(followupTransport)
                )
                sendControlToPeerAllChannels(ack)

                val pair = findAttachedEthernetHardware()
                val usbDev = pair.second
                if (usbDev != null && usbEngine.hasUsbPermission(usbDev)) {
                    delay(120)

                    // Hold the PHY in High-Z isolation, then release it
                    rawUsbEngine.setUsbPhyHighZIsolation(usbDev, enableHighZ = true)
                    delay(2500)
                    rawUsbEngine.setUsbPhyHighZIsolation(usbDev, enableHighZ = false)

                    delay(120)
                    val remoteTdrSnapshot = rawUsbEngine.readUsbAdapterPhyDiagnostics(usbDev, isTdrPulse = true, deepClone = true)
                    rawUsbEngine.setUsbPhyHighZIsolation(usbDev, enableHighZ = false)

                    logRemoteEvent("Remote TDR pulse captured — uploading 4-pair reflection data to Main Tester")
                    val tdrReply = ControlEnvelope(
                        type = "DUAL_TDR_RESULT",
                        fromPeerId = localPeerId,
                        toPairingCode = activePairingCode,
                        requestId = "${env.requestId}-tdr",
                        status = buildCurrentLocalStatus(followupTransport),
                        phyRaw = remoteTdrSnapshot
                    )
                    sendControlToPeerAllChannels(tdrReply)

                    // Burst result packets
                    for (i in 1..4) {
                        delay(1100)
                        sendControlOverCopper(tdrReply)
                    }
                } else {
                    val unpluggedPhy = RealUsbAndConsoleEngine.UsbPhyRawSnapshot(
                        isConnected = false,
                        errorMessage = "Remote phone has no USB-C RJ45 adapter attached."
                    )
                    val tdrReply = ControlEnvelope(
                        type = "DUAL_TDR_RESULT",
                        fromPeerId = localPeerId,
                        toPairingCode = activePairingCode,
                        requestId = "${env.requestId}-tdr",
                        phyRaw = unpluggedPhy
                    )
                    sendControlToPeerAllChannels(tdrReply)
                }
            }

            "BERT_TRIGGER_REVERSE" -> {
                // Resolve routing target: the requested MAC, or the known peer when broadcast was asked for
                val targetMac = parseMacOrBroadcast(env.bertTargetMac)
                val resolvedTargetMac = if (targetMac.contentEquals(BROADCAST_MAC)) {
                    // Use the last known peer copper MAC if there is one, otherwise broadcast
                    lastKnownPeerCopperMac ?: BROADCAST_MAC
                } else {
                    targetMac
                }

                // Fire BERT burst
                sendBertBurstOnCopper(
                    frameType = 0x03.toByte(),
                    destMac = resolvedTargetMac,
                    runId = env.bertRunId,
                    frameCount = env.bertFrameCount,
                    payloadBytes = env.bertPayloadBytes
                )

                delay(240)
                val finalPair = findAttachedEthernetHardware()
                val finalUsbDev = finalPair.second
                val finalPhy = if (finalUsbDev != null && usbEngine.hasUsbPermission(finalUsbDev)) {
                    rawUsbEngine.readUsbAdapterPhyDiagnostics(finalUsbDev, isTdrPulse = false)
                } else null

                val idleDelta = ((finalPhy?.idleErrorCount ?: 0) - remoteBaselineIdleErrors).coerceAtLeast(0)
                val rxCount = bertRxFrameCount.get()
                val bitErrs = bertPayloadBitErrors.get()

                logRemoteEvent("BERT complete: RX $rxCount/${env.bertFrameCount} frames, BitErr=$bitErrs, IdleErr=$idleDelta")

                val summaryReply = ControlEnvelope(
                    type = "BERT_SUMMARY_REPLY",
                    fromPeerId = localPeerId,
                    toPairingCode = activePairingCode,
                    requestId = env.requestId,
                    status = buildCurrentLocalStatus(followupTransport),
                    bertRunId = env.bertRunId,
                    bertRxFrameCount = rxCount,
                    bertPayloadBitErrors = bitErrs,
                    bertDeltaIdleErrors = idleDelta
                )
                sendControlToPeerAllChannels(summaryReply)
            }

            "BERT_RESET" -> {
                activeBertRunId = env.bertRunId
                bertRxFrameCount.set(0)
                bertPayloadBitErrors.set(0)

                val pair = findAttachedEthernetHardware()
                val usbDev = pair.second
                val baselinePhy = if (usbDev != null && usbEngine.hasUsbPermission(usbDev)) {
                    rawUsbEngine.readUsbAdapterPhyDiagnostics(usbDev, isTdrPulse = false)
                } else null
                remoteBaselineIdleErrors = baselinePhy?.idleErrorCount ?: 0

                logRemoteEvent("Armed L2 BERT stress test (${env.bertFrameCount} frames)")
                val ack = ControlEnvelope(
                    type = "BERT_RESET_ACK",
                    fromPeerId = localPeerId,
                    toPairingCode = activePairingCode,
                    requestId = env.requestId,
                    status = buildCurrentLocalStatus(followupTransport)
                )
                sendControlToPeerAllChannels(ack)
            }

            "JACK_ID_BUZZ" -> {
                logRemoteEvent("🔔 Jack-ID Locate Buzz triggered from Main Tester!")
                
                // 1. Trigger vibration and chime
                playJackIdChimeAndVibrate()
                
                // 2. Notify the listener with the note, or "Main Tester" when the note is blank
                onJackIdBuzzTriggered?.invoke(env.note.ifBlank { "Main Tester" })
                
                // 3. Acknowledge back to Main Tester
                val ack = ControlEnvelope(
                    type = "JACK_ID_ACK",
                    fromPeerId = localPeerId,
                    toPairingCode = activePairingCode,
                    requestId = env.requestId,
                    status = buildCurrentLocalStatus(followupTransport),
                    remoteLabel = activeSmartRemoteLabel
                )
                sendControlToPeerAllChannels(ack)
            }
        }
    }

}
