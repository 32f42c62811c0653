/*
 * Converts TDR cable-test readings into a single TdrCableTestReport, from either a USB adapter's
 * PHY snapshot or a switch's Telnet CLI. Both paths build per-pair TdrWirePairResult rows from the
 * shared PAIRS and ROLES tables, then hand them to assembleReport, which derives the overall
 * status, summary and cable length. The USB path converts raw tick counts into metres with
 * distanceMeters. The Telnet path logs in, starts the test, reads the result and parses it with
 * parseCiscoTdr, and it turns any failure into an ERROR report rather than throwing.
 */
package uk.co.galravik.nettools.engine

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.galravik.nettools.model.CableCategoryNvp
import uk.co.galravik.nettools.model.TdrCableTestReport
import uk.co.galravik.nettools.model.TdrExecutionMode
import uk.co.galravik.nettools.model.TdrPairHealth
import uk.co.galravik.nettools.model.TdrWirePairResult

/** Turns TDR readings, from the adapter's PHY or a switch's CLI, into one report format. */
object TdrCableDiagnosticsEngine {
    /**
     * Metres that light travels per nanosecond, so one tick (1 ns) times this value times the NVP
     * fraction gives the round-trip path in metres.
     */
    private const val LIGHT_METERS_PER_NS = 0.299792458f
    // The PHY's own delay before the pulse reaches the jack, in 1 ns ticks.
    private const val DEFAULT_ZERO_TICKS_1G = 6
    /**
     * Used instead of the 1G offset when snapshot.productId is one of the three IDs checked in
     * buildReportFromUsbPhySnapshot.
     */
    private const val DEFAULT_ZERO_TICKS_MULTI_GIG = 9

    /**
     * Index order matters: position i matches cableTestPairCodes[i] and cableTestPairTicks[i], and
     * parseCiscoTdr maps letter A–D to index 0–3.
     */
    private val PAIRS = listOf(
        Triple("Pair A", "1-2", "White-Orange / Orange"),
        Triple("Pair B", "3-6", "White-Green / Green"),
        Triple("Pair C", "4-5", "Blue / White-Blue"),
        Triple("Pair D", "7-8", "White-Brown / Brown")
    )
    /**
     * Aligned with PAIRS by index; both lists must keep four entries, or ROLES[i] and PAIRS[i] go
     * out of range.
     */
    private val ROLES = listOf("TX/RX A (10/100/1G)", "TX/RX B (10/100/1G)", "BI_DC (1G)", "BI_DD (1G)")

    /**
     * Builds a new formatter on each call and formats the device's local time.
     */
    private fun stamp() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date())

    /** A reflection's round trip in ticks, less the PHY's own delay, at the given NVP (percent of c). */
    fun distanceMeters(ticks: Int, zeroTicks: Int, nvpPercent: Float): Float =
        ((ticks - zeroTicks).coerceAtLeast(0) * LIGHT_METERS_PER_NS * nvpPercent / 100f / 2f * 10f).roundToInt() / 10f

    /**
     * Any code outside 0–3, including negative values, is reported as NOT_SUPPORTED.
     */
    private fun healthOf(code: Int) = when (code) {
        0 -> TdrPairHealth.NORMAL_TERMINATED
        1 -> TdrPairHealth.OPEN
        2 -> TdrPairHealth.SHORT
        3 -> TdrPairHealth.CROSS_PAIR
        else -> TdrPairHealth.NOT_SUPPORTED
    }

    fun buildReportFromUsbPhySnapshot(
        chipsetDescription: String,
        linkLabel: String,
        snapshot: RealUsbAndConsoleEngine.UsbPhyRawSnapshot,
        cableCategory: CableCategoryNvp,
        overrideNvpPercent: Float?,
        customProfileName: String?,
        customZeroTicks1G: Int? = null,
        customZeroTicksMultiGig: Int? = null
    ): TdrCableTestReport {
        // An explicit NVP override wins over the category's default.
        val nvp = overrideNvpPercent ?: cableCategory.nvpPercent
        val multiGig = snapshot.productId == 0x8156 || snapshot.productId == 0x815B || snapshot.productId == 0x8157
        // Custom zero offsets apply only to their own speed class; a null custom value falls back
        // to the default for that class.
        val zeroTicks = if (multiGig) customZeroTicksMultiGig ?: DEFAULT_ZERO_TICKS_MULTI_GIG else customZeroTicks1G ?: DEFAULT_ZERO_TICKS_1G
        // Always yields four rows, one per PAIRS entry, whether or not the snapshot arrays are
        // shorter.
        val pairs = PAIRS.mapIndexed { i, (label, pins, colours) ->
            val code = snapshot.cableTestPairCodes.getOrNull(i)
            val ticks = snapshot.cableTestPairTicks.getOrNull(i)
            val health = if (code == null) TdrPairHealth.NOT_SUPPORTED else healthOf(code)
            // For example, ticks 40, zero 6 and NVP 70 give 34 × 0.2998 × 0.70 / 2 ≈ 3.57 m, which
            // rounds to 3.6. Ticks below the zero offset clamp to 0 m.
            val exact = if (ticks != null && health != TdrPairHealth.NOT_SUPPORTED) distanceMeters(ticks, zeroTicks, nvp) else null
            TdrWirePairResult(
                i + 1, label, pins, colours, ROLES[i], health, exact?.roundToInt(), exact, if (exact != null) 1 else null,
                detailNote = when (health) {
                    TdrPairHealth.NORMAL_TERMINATED -> "Terminated at ${exact} m"
                    TdrPairHealth.NOT_SUPPORTED -> "No cable-test reading"
                    else -> "${health.badgeLabel} at ${exact} m"
                }
            )
        }
        // The snapshot's error message becomes the report error only when isConnected is false,
        // and that forces status ERROR.
        return assembleReport(
            TdrExecutionMode.USB_PHY, chipsetDescription, linkLabel, cableCategory, nvp, customProfileName, pairs,
            linkSpeedText = if (snapshot.phyLinkUp) "${snapshot.speedMbps} Mbps ${if (snapshot.fullDuplex) "Full" else "Half"}" else "Link Down (0M)",
            mdix = when (snapshot.isAutoMdixCrossover) { true -> "MDI-X (crossed)"; false -> "MDI (straight)"; null -> "—" },
            raw = snapshot.rawRegisterDump,
            error = snapshot.errorMessage.takeIf { !snapshot.isConnected }
        )
    }

    private fun assembleReport(
        mode: TdrExecutionMode,
        target: String,
        linkLabel: String,
        category: CableCategoryNvp,
        nvp: Float,
        profile: String?,
        pairs: List<TdrWirePairResult>,
        linkSpeedText: String,
        mdix: String,
        raw: String,
        error: String?
    ): TdrCableTestReport {
        // Pairs without a reading are excluded from every figure, so a report with only
        // NOT_SUPPORTED rows counts as NO DATA.
        val measured = pairs.filter { it.health != TdrPairHealth.NOT_SUPPORTED }
        val faults = measured.filter { it.health != TdrPairHealth.NORMAL_TERMINATED }
        // The cable length is the longest terminated pair. For example, A 3.6 and B 3.7 terminated
        // with C open at 1.2 give length 3.7 and status FAULT.
        val length = measured.filter { it.health == TdrPairHealth.NORMAL_TERMINATED }.mapNotNull { it.exactLengthMeters }.maxOrNull()
        // The checks are ordered: an error wins even when pairs were measured, then no data, then
        // pass.
        val status = when {
            error != null -> "ERROR"
            measured.isEmpty() -> "NO DATA"
            faults.isEmpty() -> "PASS"
            else -> "FAULT"
        }
        return TdrCableTestReport(
            reportId = UUID.randomUUID().toString(),
            timestamp = stamp(),
            executionMode = mode,
            targetAdapterName = target,
            remoteEndpointLabel = linkLabel,
            cableCategory = category,
            physicallyQualified = status == "PASS",
            overallStatus = status,
            summaryText = error ?: when (status) {
                "PASS" -> "All ${measured.size} pairs terminated, ${length ?: 0f} m"
                "NO DATA" -> "The PHY returned no cable-test reading"
                else -> faults.joinToString("; ") { "${it.pairLabel} ${it.health.badgeLabel} at ${it.exactLengthMeters ?: "?"} m" }
            },
            linkSpeedText = linkSpeedText,
            autoMdixCrossoverText = mdix,
            estimatedLengthMeters = length?.roundToInt(),
            exactLengthMeters = length,
            wirePairs = pairs,
            rawRegisterDump = raw,
            customProfileName = profile,
            appliedNvpFraction = nvp
        )
    }

    /**
     * Logs in to the switch CLI over Telnet, runs the cable TDR on [targetPort] and reads its
     * per-pair result. Every failure (no connection, refused login, unknown port) ends in a report
     * that says so.
     */
    suspend fun runSwitchTdrOverTelnet(
        host: String,
        port: Int,
        user: String,
        password: String,
        targetPort: String,
        cableCategory: CableCategoryNvp,
        beforeConnect: () -> Unit,
        onProgress: (String) -> Unit
    ): TdrCableTestReport = withContext(Dispatchers.IO) {
        // Identifies the target in every report, including failure reports.
        val target = "$host $targetPort"
        // Failure reports carry no pairs and a non-null error, so assembleReport always marks them
        // ERROR with msg as the summary.
        fun failed(msg: String) = assembleReport(
            TdrExecutionMode.SWITCH_TELNET, target, "Telnet", cableCategory, cableCategory.nvpPercent, null,
            emptyList(), "—", "—", "", msg
        )
        beforeConnect()
        onProgress("Connecting to $host:$port over Telnet…")
        // Created outside the try so that the finally block closes it whether connect succeeds or
        // fails.
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), 4000)
            // Each blocking read waits at most 8 s. A timeout raises SocketTimeoutException, an
            // IOException that the catch turns into a "Cannot reach" report.
            socket.soTimeout = 8000
            val input = socket.getInputStream()
            val out = socket.getOutputStream()
            // Telnet lines end in CR LF.
            fun send(line: String) = out.write("$line\r\n".toByteArray()).also { out.flush() }
            readUntil(input, "Username:")
            send(user)
            readUntil(input, "Password:")
            send(password)
            // Stops at the first mark seen in the accumulated text. Any "% " in that text is
            // treated as a refused login.
            val login = readUntil(input, "#", ">", "% Login invalid", "% Authentication failed")
            if (login.contains("% ")) return@withContext failed("Login to $host failed: user or password refused")
            onProgress("Logged in; running the cable TDR on $targetPort…")
            send("test cable-diagnostics tdr interface $targetPort")
            val started = readUntil(input, "#", ">")
            // Only a "% Invalid" reply is detected here; other replies continue to the result
            // read.
            if (started.contains("% Invalid")) return@withContext failed("The switch has no interface $targetPort")
            onProgress("Reading the TDR result…")
            send("show cable-diagnostics tdr interface $targetPort")
            val result = readUntil(input, "#", ">")
            // The exit reply is not awaited; the finally block closes the socket.
            send("exit")
            val pairs = parseCiscoTdr(result)
            if (pairs.isEmpty()) return@withContext failed("No TDR result for $targetPort: ${result.lines().firstOrNull { it.isNotBlank() }?.trim() ?: ""}")
            // Takes the speed token just before "Pair A", for example "1000M" from "Gi1/0/1  auto
            // 1000M  Pair A …"; otherwise "—".
            val speed = Regex("""\s(\d+[MG])\s+Pair A""").find(result)?.groupValues?.get(1) ?: "—"
            assembleReport(
                TdrExecutionMode.SWITCH_TELNET, target, "Telnet", cableCategory, cableCategory.nvpPercent, null, pairs,
                linkSpeedText = if (pairs.any { it.health == TdrPairHealth.NORMAL_TERMINATED }) "$speed (switch port)" else "Link Down (0M)",
                mdix = "—", raw = result.trim(), error = null
            )
        } catch (e: java.io.IOException) {
            // Also covers an EOFException from readUntil when the switch closes the connection
            // mid-exchange.
            failed("Cannot reach the switch at $host:$port (${e.message})")
        } finally {
            socket.close()
        }
    }

    /** Reads until one of [marks] appears; Telnet option negotiation (IAC) is skipped. */
    private fun readUntil(input: InputStream, vararg marks: String): String {
        // Bytes are appended as single chars, so multi-byte text is not decoded.
        val text = StringBuilder()
        // The marks are checked before each read, so the loop ends as soon as any mark is fully
        // received.
        while (marks.none { text.contains(it) }) {
            val b = input.read()
            if (b < 0) throw java.io.EOFException("connection closed")
            // Byte 255 is the Telnet IAC; it and the next two bytes (command and option) are
            // dropped.
            if (b == 255) {
                input.read(); input.read()
                continue
            }
            text.append(b.toChar())
        }
        return text.toString()
    }

    /** Rows like "Pair A     42   +/- 5  meters Pair A      Normal" from show cable-diagnostics tdr. */
    internal fun parseCiscoTdr(text: String): List<TdrWirePairResult> =
        Regex("""Pair ([A-D])\s+(N/A|\d+)\s+\+/-\s+(\d+)\s+meters\s+(Pair [A-D]|N/A)\s+(\S[\w ]*)""").findAll(text).map { m ->
            val i = m.groupValues[1][0] - 'A'
            // The letter's offset from 'A' selects the pair. Rows appear in text order, and
            // repeated letters are not merged.
            val (label, pins, colours) = PAIRS[i]
            // "N/A" yields null metres, so the note reads "… at ? m".
            val meters = m.groupValues[2].toIntOrNull()
            val status = m.groupValues[5].trim()
            val health = when {
                status.startsWith("Normal") -> TdrPairHealth.NORMAL_TERMINATED
                status.startsWith("Open") -> TdrPairHealth.OPEN
                status.startsWith("Short") -> TdrPairHealth.SHORT
                // Crosstalk and impedance results are both reported as CROSS_PAIR.
                status.startsWith("Crosstalk") || status.startsWith("Impedance") -> TdrPairHealth.CROSS_PAIR
                else -> TdrPairHealth.NOT_SUPPORTED
            }
            // Group 3 is the "+/-" tolerance and group 4 the remote pair. For the documented row
            // this gives metres 42, tolerance 5, "Pair A" and the note "Normal at 42 m".
            TdrWirePairResult(i + 1, label, pins, colours, ROLES[i], health, meters, meters?.toFloat(), m.groupValues[3].toInt(), m.groupValues[4], "$status at ${meters ?: "?"} m")
        }.toList()
}
