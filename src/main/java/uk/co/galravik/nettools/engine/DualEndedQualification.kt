/*
 * Runs a four-stage dual-ended cable qualification from the main tester phone against a paired
 * remote phone, and returns one TDR report. It checks for a local USB Ethernet adapter, brings up
 * the copper path and asks the remote for its status over every control channel. If no status
 * reply comes, it falls back to a single-end report. Each request registers a CompletableDeferred
 * in pendingReplies under its request id before sending, and the entry is removed after the wait.
 * When the link is up it runs a two-way BERT on shared counters, then coordinates TDR pulses in
 * both directions and merges every snapshot into the final report.
 */
package uk.co.galravik.nettools.engine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import uk.co.galravik.nettools.engine.DualPhoneSmartRemoteEngine.ControlEnvelope
import uk.co.galravik.nettools.model.CableCategoryNvp
import uk.co.galravik.nettools.model.DualEndedBertSummary
import uk.co.galravik.nettools.model.TdrCableTestReport
import uk.co.galravik.nettools.model.TdrExecutionMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Can return early in two cases: no adapter, or no status reply. Otherwise every later wait is
 * bounded, and a missing reply only leaves its data null or zero instead of aborting.
 */
internal suspend fun DualPhoneSmartRemoteEngine.runDualEndedQualificationBody(
    overrideNvpPercent: Float?,
    cableCategory: CableCategoryNvp,
    customProfileName: String?,
    onProgress: (String) -> Unit,
    customZeroTicks1G: Int?,
    customZeroTicksMultiGig: Int?
): TdrCableTestReport {
        // Only the final synthesis gets this merged value; the early-return reports receive the
        // override and category separately.
        val effectiveNvp = overrideNvpPercent ?: cableCategory.nvpPercent
        // Captured once at the start as HH:mm:ss in the UK locale, so the report shows when the
        // run began.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())
        val (localHw, localDev) = findAttachedEthernetHardware()
        // With no adapter the remote is never contacted; the report is built from a snapshot
        // flagged false that carries the instruction text.
        if (localDev == null) {
            return TdrCableDiagnosticsEngine.buildReportFromUsbPhySnapshot(
                chipsetDescription = "Phone A (Main Tester)",
                linkLabel = "No USB-C RJ45",
                snapshot = RealUsbAndConsoleEngine.UsbPhyRawSnapshot(false, "Attach a USB-C RJ45 Ethernet adapter to Phone A (Main Tester) before running Dual-Phone Qualification."),
                cableCategory = cableCategory,
                overrideNvpPercent = overrideNvpPercent,
                customProfileName = customProfileName
            ).copy(executionMode = TdrExecutionMode.DUAL_PHONE_REMOTE)
        }

        // 1. Stage 1: Connect & Handshake
        onProgress("Stage 1/4: Connecting to USB-C PHY & handshaking with Phone B (Smart Remote)...")
        // Bring up the copper L2 path before querying the remote.
        ensureCopperL2Ready(isRemoteRole = false)
        startMainTesterDiscoveryListener(activePairingCode)
        // This first local read gives the baseline idle error count for the BERT, and its speed
        // selects the frame target.
        val localPreSnap = rawUsbEngine.readUsbAdapterPhyDiagnostics(localDev, false)

        // Each id is a prefix plus the first 8 characters of a random UUID, so replies to
        // different requests cannot be confused.
        val statusReqId = "st-${UUID.randomUUID().toString().take(8)}"
        val statusDef = CompletableDeferred<ControlEnvelope>()
        // The deferred is registered before sending so that even an immediate reply has a slot to
        // complete.
        pendingReplies[statusReqId] = statusDef
        sendControlToPeerAllChannels(
            ControlEnvelope(
                type = "QUERY_STATUS",
                senderId = localPeerId,
                roomCode = activePairingCode,
                requestId = statusReqId
            )
        )
        // The cloud relay is synced only when the trimmed pairing code has 4 to 8 characters;
        // "1234" syncs, while a blank code skips it.
        if (activePairingCode.trim().length in 4..8) {
            syncWithCloudRelay(false, null)
        }

        // Yields null after 3600 ms without a reply, which selects the single-end fallback below.
        val remoteStatusResponse = withTimeoutOrNull(3600) { awaitStatusReply(statusDef) }
        pendingReplies.remove(statusReqId)

        if (remoteStatusResponse == null) {
            val remoteStatusSnapshot = rawUsbEngine.readUsbAdapterPhyDiagnostics(localDev, true)
            return TdrCableDiagnosticsEngine.buildReportFromUsbPhySnapshot(
                chipsetDescription = localHw?.chipsetDescription ?: "Phone A USB-C PHY",
                linkLabel = "Unpaired Remote",
                snapshot = remoteStatusSnapshot,
                cableCategory = cableCategory,
                overrideNvpPercent = overrideNvpPercent,
                customProfileName = customProfileName,
                customZeroTicks1G = customZeroTicks1G,
                customZeroTicksMultiGig = customZeroTicksMultiGig
            ).copy(
                executionMode = TdrExecutionMode.DUAL_PHONE_REMOTE,
                remotePeerReached = false,
                qualificationNote = "SMART REMOTE NOT REACHED • SINGLE-END TDR SHOWN",
                qualificationAdvisory = "Phone B (Smart Remote) did not respond on Copper L2, Wi-Fi LAN, or 4G Pairing Code '${activePairingCode.ifBlank { "—" }}'. On Phone B, open Cable TDR → '2-Phone Remote' → select 'Phone B: Smart Remote' → tap Start Smart Remote (and enter the 4-digit Code here if the cable is cut)."
            )
        }

        val remoteStatus = remoteStatusResponse.peerStatus
        val remotePhySnapshot = remoteStatusResponse.phySnapshot
        val remoteLabel = remoteStatus?.label?.takeIf { it.isNotBlank() } ?: "Smart Remote"
        val viaTransport = remoteStatus?.copperLinkPeerLabel ?: "Hybrid Link"

        // 2. Stage 2: Bidirectional L2 Link Quality BERT
        val linkRateBothWays = localPreSnap.phyLinkUp && (remotePhySnapshot?.phyLinkUp == true || localPreSnap.speedMbps > 0)
        var bertSummary: DualEndedBertSummary? = null

        if (linkRateBothWays) {
            val negotiatedMbps = localPreSnap.speedMbps
            onProgress("Stage 2/4: Measuring copper wire RTT & running bidirectional ${negotiatedMbps}M L2 BERT...")

            // The last known copper MAC is preferred over the one parsed from the status reply.
            val remoteMac = lastKnownPeerCopperMac ?: parseMacOrBroadcast(remoteStatus?.macAddress)
            val rttMs = measureCopperWireRttMs(remoteMac)

            // The random run id is in 10000..999999 inclusive and tags this run's frames and
            // control messages.
            val bertRunId = (10000..999999).random()
            // The target is 400 frames at 1000 Mbps or more, otherwise 200.
            val bertFrameTarget = if (localPreSnap.speedMbps >= 1000) 400 else 200
            val bertPayloadSize = 1280

            // Arm local receiver counters
            activeBertRunId = bertRunId
            // The counters are zeroed after the run id is armed, so local receive counts start
            // fresh for this run.
            bertRxFrameCount.set(0)
            bertPayloadBitErrors.set(0)
            val localIdleStart = localPreSnap.idleErrorCount

            // 2.1 Reset remote counters & queue
            val tRstId = "brst-${UUID.randomUUID().toString().take(8)}"
            val tRstDef = CompletableDeferred<ControlEnvelope>()
            pendingReplies[tRstId] = tRstDef
            sendControlToPeerAllChannels(
                ControlEnvelope(
                    type = "BERT_RESET",
                    senderId = localPeerId,
                    roomCode = activePairingCode,
                    requestId = tRstId,
                    bertRunId = bertRunId,
                    bertFrameCount = bertFrameTarget,
                    bertPayloadBytes = bertPayloadSize
                )
            )
            // The reset acknowledgement is optional; after 2200 ms the burst is sent anyway.
            withTimeoutOrNull(2200) { awaitResetReply(tRstDef) }
            pendingReplies.remove(tRstId)

            // 2.2 Fire Local -> Remote burst
            val bStart = System.nanoTime()
            sendBertBurstOnCopper(
                frameType = DualPhoneSmartRemoteEngine.FRAME_BERT_M2R,
                destMac = remoteMac,
                runId = bertRunId,
                frameCount = bertFrameTarget,
                payloadBytes = bertPayloadSize
            )

            // This 260 ms pause separates the forward burst from the reverse trigger.
            kotlinx.coroutines.delay(260)

            // 2.3 Fire Remote -> Local trigger & wait for the reverse reply
            val tRevId = "brev-${UUID.randomUUID().toString().take(8)}"
            val tRevDef = CompletableDeferred<ControlEnvelope>()
            pendingReplies[tRevId] = tRevDef
            sendControlToPeerAllChannels(
                ControlEnvelope(
                    type = "BERT_TRIGGER_REVERSE",
                    senderId = localPeerId,
                    roomCode = activePairingCode,
                    requestId = tRevId,
                    bertRunId = bertRunId,
                    bertFrameCount = bertFrameTarget,
                    bertPayloadBytes = bertPayloadSize,
                    bertTargetMac = rawUsbEngine.activeStaticMac // Tell Remote where to send frames
                )
            )
            // On a 3500 ms timeout revReply is null, so the remote counts become 0 and zero-loss
            // fails.
            val revReply = withTimeoutOrNull(3500) { awaitRevReply(tRevDef) }
            pendingReplies.remove(tRevId)

            // The duration spans the forward burst, the pause and the reverse round trip, with a
            // floor of 0.15 s to avoid huge rates.
            val bDurationSec = ((System.nanoTime() - bStart) / 1_000_000_000.0).coerceAtLeast(0.15)

            // 2.4 Extract counters & calculated Mbps
            val localIdleEnd = rawUsbEngine.readUsbAdapterPhyDiagnostics(localDev, false).idleErrorCount
            // A counter that reads lower at the end is clamped to 0 rather than going negative.
            val idleDiffLocal = (localIdleEnd - localIdleStart).coerceAtLeast(0)

            val rxByRemote = revReply?.bertRxFrames ?: 0
            val rxByLocal = bertRxFrameCount.get()
            val totalBitErrors = (revReply?.bertBitErrors ?: 0) + bertPayloadBitErrors.get()
            val idleDiffRemote = revReply?.bertRemoteIdleDelta ?: 0

            // Calculate aggregated line speed from frames
            val totalFramesRx = rxByRemote + rxByLocal
            // Each frame counts as payload plus 42 bytes. For 400 + 400 frames that is 800 × 1322
            // × 8 = 8,460,800 bits; over 1.0 s this gives 8.46 Mbps.
            val totalBits = totalFramesRx.toDouble() * (bertPayloadSize + 42).toDouble() * 8.0
            val liveMbps = ((totalBits / bDurationSec) / 1_000_000.0).toFloat()

            // Each direction must reach 96% of the target, truncated: 384 of 400, or 192 of 200.
            val isZeroLoss = (rxByRemote >= (bertFrameTarget * 0.96).toInt()) && (rxByLocal >= (bertFrameTarget * 0.96).toInt())
            // A clean result needs zero-loss plus no bit errors and no idle error growth on either
            // end.
            val hasCleanFrame = isZeroLoss && (totalBitErrors == 0) && (idleDiffLocal == 0) && (idleDiffRemote == 0)

            // measuredAdapterG is rounded to one decimal with a minimum of 1.0, so 8.4608 becomes
            // 8.5.
            bertSummary = DualEndedBertSummary(
                localSentFrames = bertFrameTarget,
                remoteRxFrames = rxByRemote,
                remoteSentFrames = bertFrameTarget,
                localRxFrames = rxByLocal,
                crcErrors = totalBitErrors,
                localIdleDelta = idleDiffLocal,
                remoteIdleDelta = idleDiffRemote,
                roundTripTimeMs = rttMs,
                measuredAdapterG = ((liveMbps * 10.0f).roundToInt() / 10.0f).coerceAtLeast(1.0f),
                copperStreamClean = hasCleanFrame
            )
        }

        onProgress("Stage 3/4: Firing Main → Remote TDR pulse while Phone B holds High-Z...")
        // 3. Stage 3: Main → Remote TDR pulse & reflection captures
        val tdrWarmupId = "dtdr-${UUID.randomUUID().toString().take(8)}"
        val remoteAckWarmup = CompletableDeferred<ControlEnvelope>()
        val tdrResponseDeferred = CompletableDeferred<ControlEnvelope>()
        pendingReplies[tdrWarmupId] = remoteAckWarmup
        // Two deferreds share one id: the acknowledgement is stored under the id, and the TDR
        // result under the id plus "-tdr". The TDR slot stays registered through the High-Z
        // window.
        pendingReplies["$tdrWarmupId-tdr"] = tdrResponseDeferred

        sendControlToPeerAllChannels(
            ControlEnvelope(
                type = "EXECUTE_DUAL_TDR",
                senderId = localPeerId,
                roomCode = activePairingCode,
                requestId = tdrWarmupId
            )
        )

        // The acknowledgement is not required; after 2500 ms the sequence continues.
        withTimeoutOrNull(2500) { awaitAckReply(remoteAckWarmup) }
        pendingReplies.remove(tdrWarmupId)

        kotlinx.coroutines.delay(420)

        // After a 420 ms settle, this read is taken from the local adapter with both flags true,
        // and it is passed to the report as the third snapshot.
        val remotePhySnap1 = rawUsbEngine.readUsbAdapterPhyDiagnostics(localDev, true, true)

        // Stage 4: Remote → Main TDR Pulse & Reflection capture
        onProgress("Stage 4/4: Holding High-Z while Phone B pulses Remote → Main TDR...")
        // The local PHY stays in High-Z for 2650 ms while Phone B pulses, then is released before
        // the result is awaited. The finally releases it also when the qualification is cancelled
        // during the wait.
        rawUsbEngine.setUsbPhyHighZIsolation(localDev, true)
        try {
            kotlinx.coroutines.delay(2650)
        } finally {
            // Wrap-up: unlatch High-Z
            withContext(NonCancellable) { rawUsbEngine.setUsbPhyHighZIsolation(localDev, false) }
        }

        onProgress("Collecting Remote 4-pair TDR reflection table from '$remoteLabel'...")
        // The 6500 ms wait starts only after High-Z is released; on a timeout the second remote
        // snapshot stays null.
        val remoteTdrResponse = withTimeoutOrNull(6500) {
            awaitTdrReply(tdrResponseDeferred)
        }
        pendingReplies.remove("$tdrWarmupId-tdr")

        val remotePhySnapshot2 = remoteTdrResponse?.phySnapshot

        // The final report merges the local baseline, the remote status snapshot, the stage-3
        // read, the remote TDR snapshot and the BERT summary, which is null if stage 2 was
        // skipped.
        return synthesizeDualPhoneReport(ts, localHw?.chipsetDescription ?: "Phone A USB-C PHY", remoteLabel, remoteStatus, viaTransport,
            cableCategory, effectiveNvp, customProfileName, customZeroTicks1G, customZeroTicksMultiGig,
            localPreSnap, remotePhySnapshot, remotePhySnap1, remotePhySnapshot2, bertSummary)
}
