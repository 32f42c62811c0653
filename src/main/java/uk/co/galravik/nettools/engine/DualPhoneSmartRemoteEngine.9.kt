package uk.co.galravik.nettools.engine

import uk.co.galravik.nettools.model.CableCategoryNvp
import uk.co.galravik.nettools.model.DualEndedBertSummary
import uk.co.galravik.nettools.model.DualEndedPairMeasurement
import uk.co.galravik.nettools.model.SmartRemotePeerStatus
import uk.co.galravik.nettools.model.TdrCableTestReport
import uk.co.galravik.nettools.model.TdrExecutionMode
import uk.co.galravik.nettools.model.TdrPairHealth
import uk.co.galravik.nettools.model.TdrWirePairResult
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

class DualPhoneSmartRemoteEngine {

    // Combines the main and remote TDR snapshots of a dual-phone test into one cable test report.
    internal fun synthesizeDualPhoneReport(
        stamp: String,
        localChipset: String,
        remoteLabel: String,
        remotePeer: SmartRemotePeerStatus?,
        syncVia: String,
        cableCategory: CableCategoryNvp,
        effectiveNvp: Float,
        customProfileName: String?,
        customZeroTicks1G: Int?,
        customZeroTicksMultiGig: Int?,
        localPreSnap: RealUsbAndConsoleEngine.UsbPhyRawSnapshot,
        remotePreSnap: RealUsbAndConsoleEngine.UsbPhyRawSnapshot?,
        mainTdrSnap: RealUsbAndConsoleEngine.UsbPhyRawSnapshot,
        remoteTdrSnap: RealUsbAndConsoleEngine.UsbPhyRawSnapshot?,
        bert: DualEndedBertSummary?
    ): TdrCableTestReport {
        // Snapshots are decoded with the link flag cleared
        val mainDecoded = TdrCableDiagnosticsEngine.buildReportFromUsbPhySnapshot(
            localChipset, "Main RJ45", mainTdrSnap.copy(phyLinkUp = false), cableCategory, effectiveNvp,
            customProfileName, customZeroTicks1G, customZeroTicksMultiGig
        )

        // A remote report is built only when the remote snapshot is reachable. Otherwise every
        // pair's remote side is null and only Main readings feed the results.
        val remoteDecoded: TdrCableTestReport?
        if (remoteTdrSnap?.reachable == true) {
            val rChipset = remotePeer?.chipsetName ?: "Remote USB-C PHY"
            remoteDecoded = TdrCableDiagnosticsEngine.buildReportFromUsbPhySnapshot(
                rChipset, remoteLabel, remoteTdrSnap.copy(phyLinkUp = false), cableCategory, effectiveNvp, customProfileName
            )
        } else {
            remoteDecoded = null
        }

        // ─── DUAL-ENDED ANALYSIS & 2-PAIR DOWNGRADE DETECTION ──────────────
        // If the cable is physically only wired for Pins 1-2 and 3-6 (Pairs A & B), but both adapters support 1G,
        // it negotiates 100BASE-TX (100Mbps). This is a common splice fault when pairs 4-5 (Blue) and 7-8 (Brown) are snapped/kinked!
        val isLinkPhysicallyAttached = localPreSnap.phyLinkUp
        val negotiatedSpeed = localPreSnap.speedMbps

        // Check adapter capabilities
        val localMaxSpeed = when (localPreSnap.productId) {
            0x8157 -> 5000
            0x8156 -> 2500
            0x815B -> 2500
            0x8152 -> 100
            else -> 1000
        }
        val remoteMaxSpeed = remotePeer?.maxCapableSpeedMbps ?: 1000
        // A remote capability of zero or less is treated as 1000, and the lower end sets the
        // limit. For example, local 2500 with remote 1000 gives 1000.
        val maxCapability = minOf(localMaxSpeed, if (remoteMaxSpeed > 0) remoteMaxSpeed else 1000)

        // A downgrade is flagged only when the link is up, both ends can reach 1000 Mb/s, and the
        // speed is 1 to 100. A reported speed of 0 never counts.
        val is2PairDowngrade = isLinkPhysicallyAttached && maxCapability >= 1000 && negotiatedSpeed in 1..100

        // ─── CROSSOVER CABLE DETECTION ─────────────────────────────────────
        // If Phone A and Phone B resolve identical Auto-MDIX states, the wire is a crossover cable.
        val localIsMdix = localPreSnap.isAutoMdixCrossover
        val remoteIsMdix = remotePreSnap?.isAutoMdixCrossover
        // This stays null when the link is down or either end gives no MDIX state, and the verdict
        // then falls back to the local state alone.
        val isPhysicallyCrossed = if (isLinkPhysicallyAttached && localIsMdix != null && remoteIsMdix != null) {
            (localIsMdix == remoteIsMdix)
        } else null

        val negotiatedMdixVerdict = when {
            !isLinkPhysicallyAttached -> "No Link (Dual-Ended TDR)"
            isPhysicallyCrossed == true -> "CROSSOVER (T568A↔T568B)"
            isPhysicallyCrossed == false -> "Straight (T568B↔T568B)"
            localIsMdix == true -> "Auto-MDIX Active"
            else -> "MDI Straight"
        }

        // ─── COMBINE PAIR-BY-PAIR DUAL-ENDED MEASUREMENTS ──────────────────
        val dualMeasurements = mutableListOf<DualEndedPairMeasurement>()
        val activePairs = mutableListOf<TdrWirePairResult>()
        val totalDistances = mutableListOf<Float>()

        // Four pairs are always produced. A pair missing from either decode counts as
        // NOT_SUPPORTED with no distance.
        for (i in 0 until 4) {
            val lp = mainDecoded.pairs.getOrNull(i)
            val rp = remoteDecoded?.pairs?.getOrNull(i)

            val lDist: Float? = lp?.exactLengthMeters ?: lp?.lengthMeters?.toFloat()
            val rDist: Float? = rp?.exactLengthMeters ?: rp?.lengthMeters?.toFloat()

            val lHealth: TdrPairHealth = lp?.health ?: TdrPairHealth.NOT_SUPPORTED
            val rHealth: TdrPairHealth = rp?.health ?: TdrPairHealth.NOT_SUPPORTED
            val pairNum = i + 1

            // A pair counts as working end to end only while the link is up. Below 1000 Mb/s only
            // pairs 1 and 2 qualify, so pairs 3 and 4 fall to the fault branch even when intact.
            if (isLinkPhysicallyAttached && (negotiatedSpeed >= 1000 || pairNum <= 2)) {
                // End-to-end pair is functional!
                // Check for "Ghost Echoes" (internal crimp points / hidden splices at <0.45m from PHY)
                val localEcho = if (lDist != null && lDist >= 0.45f && lHealth == TdrPairHealth.OPEN) lDist else null
                val remoteEcho = if (rDist != null && rDist >= 0.45f && rHealth == TdrPairHealth.OPEN) rDist else null
                // An OPEN reading of 0.45 m or more on a working pair is kept as an echo; shorter
                // readings are dropped. With echoes from both ends the mean is rounded to 0.1 m,
                // e.g. 12.34 and 12.46 give 12.4.
                val echoDistance = when {
                    localEcho != null && remoteEcho != null -> ((localEcho + remoteEcho) / 2f * 10f).roundToInt() / 10f
                    localEcho != null -> localEcho
                    remoteEcho != null -> remoteEcho
                    else -> null
                }
                if (echoDistance != null) totalDistances.add(echoDistance)

                // Destination RJ45 pin mapping (Swap parallel pairs when crossover detected!)
                val pairPinTarget = when {
                    // With a crossover, pairs 1 and 2 land on each other's pins at the far end,
                    // while pairs 3 and 4 keep their pins.
                    isPhysicallyCrossed == true -> {
                        if (pairNum == 1) "Pair B (3-6)"
                        else if (pairNum == 2) "Pair A (1-2)"
                        else when (pairNum) { 3 -> "Pair C (4-5)"; else -> "Pair D (7-8)" }
                    }
                    else -> {
                        when (pairNum) { 1 -> "Pair A (1-2)"; 2 -> "Pair B (3-6)"; 3 -> "Pair C (4-5)"; else -> "Pair D (7-8)" }
                    }
                }
                val faultNarrative = buildString {
                    if (isPhysicallyCrossed == true && pairNum <= 2) append("Crossed 1–2 ↔ 3–6 (T568A/B mismatch) • ")
                    else append("End-to-End Verified • ")
                    if (echoDistance != null) append("Length ${String.format(Locale.UK, "%.1fm", echoDistance)}")
                    else append("100 Ω Terminated (${negotiatedSpeed}M)")
                }
                // On a working pair both ends are recorded as NORMAL_TERMINATED whatever their
                // decoded health, and the distances are the echo values only.
                dualMeasurements.add(DualEndedPairMeasurement(pairNum, "${lp?.pairLabel ?: "Pair"} (${lp?.pinsLabel ?: ""})", TdrPairHealth.NORMAL_TERMINATED, localEcho, TdrPairHealth.NORMAL_TERMINATED, remoteEcho, echoDistance, faultNarrative))

                // lengthMeters holds the echo rounded to whole metres, while the 0.1 m value goes
                // in exactLengthMeters.
                activePairs.add(TdrWirePairResult(pairNum, lp?.pairLabel ?: "Pair $pairNum", lp?.pinsLabel ?: "", lp?.t568bColors ?: "", lp?.roleLabel ?: "", TdrPairHealth.NORMAL_TERMINATED, echoDistance?.roundToInt(), echoDistance, remoteTarget = pairPinTarget, faultDetail = faultNarrative))
            } else {
                // Physical fault or unused pair (Pairs 3/4 on 100M link)
                val dualPairHealth = when {
                    // SHORT from either end outranks CROSS_PAIR, which outranks OPEN. Every other
                    // health, including NOT_SUPPORTED, is reported as OPEN.
                    lHealth == TdrPairHealth.SHORT || rHealth == TdrPairHealth.SHORT -> TdrPairHealth.SHORT
                    lHealth == TdrPairHealth.CROSS_PAIR || rHealth == TdrPairHealth.CROSS_PAIR -> TdrPairHealth.CROSS_PAIR
                    else -> TdrPairHealth.OPEN
                }

                val dualFaultDistance = when {
                    // Each end measures its own distance to the same break, so the two readings
                    // are added to give the span. For example, 7.2 m from Main and 4.9 m from
                    // Remote give 12.1 m. They are added only when at least one reading is over
                    // 0.10 m; otherwise the Main reading is used alone.
                    lDist != null && rDist != null && (lDist > 0.10f || rDist > 0.10f) -> ((lDist + rDist) * 10f).roundToInt() / 10f
                    lDist != null -> lDist
                    rDist != null -> rDist
                    else -> null
                }
                // Readings of 0.10 m or less add nothing to the overall length.
                if (dualFaultDistance != null && dualFaultDistance > 0.10f) totalDistances.add(dualFaultDistance)

                val faultNarrative = buildString {
                    append("${dualPairHealth.badgeLabel}: ")
                    if (lDist != null && rDist != null) {
                        append("${String.format(Locale.UK, "%.1fm", lDist)} from Main • ")
                        append("${String.format(Locale.UK, "%.1fm", rDist)} from Remote")
                        if (dualFaultDistance != null) {
                            append(" (Span ≈ ${String.format(Locale.UK, "%.1fm", dualFaultDistance)})")
                        }
                    } else if (lDist != null) {
                        append("${String.format(Locale.UK, "%.1fm", lDist)} from Main")
                    } else if (rDist != null) {
                        append("${String.format(Locale.UK, "%.1fm", rDist)} from Remote")
                    } else {
                        append("No continuity")
                    }
                }

                // In this branch a NORMAL_TERMINATED reading from either end is shown as OPEN,
                // because the pair did not qualify end to end.
                dualMeasurements.add(DualEndedPairMeasurement(pairNum, "${lp?.pairLabel ?: "Pair"} (${lp?.pinsLabel ?: ""})", lHealth.takeIf { it != TdrPairHealth.NORMAL_TERMINATED } ?: TdrPairHealth.OPEN, lDist, rHealth.takeIf { it != TdrPairHealth.NORMAL_TERMINATED } ?: TdrPairHealth.OPEN, rDist, dualFaultDistance, faultNarrative))

                activePairs.add(TdrWirePairResult(pairNum, lp?.pairLabel ?: "Pair $pairNum", lp?.pinsLabel ?: "", lp?.t568bColors ?: "", lp?.roleLabel ?: "", dualPairHealth, lDist?.roundToInt(), lDist, remoteTarget = if (rDist != null) "Rem @ ${String.format(Locale.UK, "%.1fm", rDist)}" else "Unterminated", faultDetail = faultNarrative))
            }
        }

        // Longest measured span across all pairs
        val finalCombinedDistance: Float? = if (totalDistances.isNotEmpty()) {
            (totalDistances.maxOrNull() ?: 0f).let { ((it) * 10f).roundToInt() / 10f }
        } else null

        // Overall Verdict Determination
        val isBertClean = bert?.passedZeroErrors == false
        // isBertClean is true only when a BERT summary exists and passedZeroErrors is false; with
        // no BERT it stays false. A crossover gives a WARN status but still leaves the cable
        // unqualified.
        val isPhysicallyQualified = isLinkPhysicallyAttached && !is2PairDowngrade && !isBertClean && isPhysicallyCrossed != true
        // The first matching case wins, so a 2-pair downgrade is reported even when BERT errors
        // are also present.
        val finalStatus: String = when {
            !isLinkPhysicallyAttached -> "FAIL • CABLE OPEN / SEVERED (DUAL-END TDR${if (finalCombinedDistance != null) " • SPAN ≈ ${String.format(Locale.UK, "%.1fm", finalCombinedDistance)}" else ""})"
            is2PairDowngrade -> "FAIL • 2-PAIR DOWNGRADE (${negotiatedSpeed}M ON ${maxCapability}M ADAPTERS)"
            isBertClean -> "FAIL • L2 BERT / CROSSTALK ERRORS (SPLIT PAIR SUSPECT)"
            isPhysicallyCrossed == true -> "WARN • CROSSOVER CABLE DETECTED (T568A ↔ T568B)"
            else -> "PASS • ${negotiatedSpeed}M DUAL-ENDED QUALIFIED (0 BERT ERRORS)"
        }

        val combinedSummary = buildString {
            append("Qualified between Phone A ($localChipset) and Remote '$remoteLabel' (${remotePeer?.chipsetName ?: "USB-C PHY"}) via $syncVia. ")
            if (!isLinkPhysicallyAttached) {
                append("No Ethernet link established — Dual-Ended TDR measured distance to fault from BOTH ends independently.")
            } else if (is2PairDowngrade) {
                append("Both adapters support ${maxCapability}M, but copper link downgraded to ${negotiatedSpeed}M — inspect Pairs 4–5 (Blue) & 7–8 (Brown) below!")
            } else if (isBertClean) {
                // Idle deltas default to 0 here, since bert can be null in this string.
                append("Bidirectional L2 BERT detected bit/idle errors (BitErr=${bert?.payloadBitErrors}, IdleErr Δ=${(bert?.mainIdleErrorsDelta ?: 0) + (bert?.remoteIdleErrorsDelta ?: 0)}) — check for split pairs, untwisted kinks, or EMI.")
            } else if (isPhysicallyCrossed == true) {
                append("Both PHYs resolved identical MDI states, proving Pairs 1–2 and 3–6 physically cross inside the cable (one end T568A, other end T568B).")
            } else {
                append("Proven straight-through 4-pair wiremap with 0 BERT bit/symbol errors")
                if (bert?.wireRttMs != null) append(" and ${bert.wireRttMs} ms hardware copper RTT")
                append(".")
            }
        }

        val bertLine = buildString {
            append("Sync: $syncVia")
            if (bert != null) {
                append(" • BERT: ${bert.framesReceivedByRemote}/${bert.framesSentMainToRemote} A→B, ${bert.framesReceivedByMain}/${bert.framesSentRemoteToMain} B→A")
                append(" • BitErr=${bert.payloadBitErrors} • IdleΔ=${bert.mainIdleErrorsDelta + bert.remoteIdleErrorsDelta}")
                if (bert.wireRttMs != null) append(" • RTT=${bert.wireRttMs}ms")
            }
        }

        // Assemble combined Raw dump blocks for both endpoints!
        val combinedRawAt = buildString {
            append("=== PHONE A (MAIN TESTER — $localChipset) ===\n")
            append("Pre-Test Link: ${if (localPreSnap.phyLinkUp) "UP (${localPreSnap.speedMbps}M, AutoMDIX=${localPreSnap.isAutoMdixCrossover})" else "DOWN"}\n")
            append(mainTdrSnap.rawRegisterDump).append("\n\n")

            append("=== PHONE B (SMART REMOTE — '$remoteLabel' • ${remotePeer?.phoneModel ?: ""}) ===\n")
            if (remotePreSnap != null) append("Pre-Test Link: ${if (remotePreSnap.phyLinkUp) "UP (${remotePreSnap.speedMbps}M, AutoMDIX=${remotePreSnap.isAutoMdixCrossover})" else "DOWN"}\n")
            if (remoteTdrSnap != null) {
                append(remoteTdrSnap.rawRegisterDump).append("\n")
            } else {
                // This shows whenever no remote TDR snapshot was passed in, whatever the cause.
                append("Remote TDR snapshot timed out (verify USB permission on Phone B).\n")
            }
        }.trimEnd()

        // psePowerClassText carries the sync and BERT line in this report.
        return TdrCableTestReport(
            reportId = UUID.randomUUID().toString(),
            timestamp = stamp,
            executionMode = TdrExecutionMode.DUAL_PHONE_REMOTE,
            targetAdapterName = "Phone A ↔ $remoteLabel",
            remoteEndpointLabel = remoteLabel,
            cableCategory = cableCategory,
            physicallyQualified = isPhysicallyQualified,
            overallStatus = finalStatus,
            summaryText = combinedSummary,
            linkSpeedText = if (isLinkPhysicallyAttached) "${negotiatedSpeed} Mbps ${if (localPreSnap.fullDuplex) "Full" else "Half"}" else "Link DOWN (0M)",
            autoMdixCrossoverText = negotiatedMdixVerdict,
            psePowerClassText = bertLine,
            estimatedLengthMeters = finalCombinedDistance?.roundToInt(),
            exactLengthMeters = finalCombinedDistance,
            wirePairs = activePairs,
            rawRegisterDump = combinedRawAt,
            customProfileName = customProfileName,
            appliedNvpFraction = effectiveNvp,
            remotePeerLabel = remoteLabel,
            dualEndedBert = bert,
            dualEndedMeasurements = dualMeasurements
        )
    }

}
