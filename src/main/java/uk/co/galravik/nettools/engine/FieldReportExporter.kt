/*
 * Writes wall-jack audit entries to a CSV file or a one-page landscape PDF under the app cache's
 * reports folder, then opens the system share sheet for that file. Both export paths follow the
 * same order: make the folder, build a minute-stamped file name, write the file, share it, and
 * return a success flag with a user-facing message. Any exception, including a failure inside the
 * share step, is caught and returned as a false flag with the exception's message. The PDF path
 * takes a preview flag that adds banners, a different file name and diagonal watermark text.
 */
package uk.co.galravik.nettools.engine

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import androidx.core.graphics.toColorInt
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.galravik.nettools.model.WallJackAuditEntry

/**
 * Holds no fields; each call creates its own formatters, paints and documents, so nothing carries
 * over from one export to the next.
 */
object FieldReportExporter {

    /**
     * Returns true plus a record count when the file was written and the chooser started. An empty
     * list still produces a file that holds only the header row.
     */
    fun exportAndShareCsv(context: Context, entries: List<WallJackAuditEntry>): Pair<Boolean, String> {
        return try {
            val exportDir = File(context.cacheDir, "reports")
            // mkdirs runs only when the folder is missing, so later exports reuse the same
            // directory.
            if (!exportDir.exists()) exportDir.mkdirs()

            val fmt = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US)
            val dateStr = fmt.format(Date())
            // The name has minute precision, so two exports within one minute target the same
            // file, and writeText replaces the earlier content.
            val outFile = File(exportDir, "GalraVik_Port_Audit_$dateStr.csv")

            val sb = StringBuilder()
            // The header's 16 columns match the order of the 16 values listed in each row below,
            // so the two must be changed together.
            sb.append("Timestamp,Site Name,Floor/Zone,Room,Wall Jack ID,Switch Hostname,Switch Port,Port Description,Native VLAN,Voice VLAN,Assigned IP,Adapter MAC,Gateway Ping,Cable Length (m),Status,Notes\n")
            
            for (e in entries) {
                // Every field is wrapped in double quotes and inner quotes are doubled, so commas
                // and quotes in notes stay inside one cell. For example, say "hi" becomes "say
                // ""hi""". A null voice VLAN is written as None.
                val row = listOf(
                    e.timestamp,
                    e.siteName,
                    e.buildingFloor,
                    e.roomNumber,
                    e.jackId,
                    e.switchHostname,
                    e.switchPort,
                    e.portDescription,
                    "VLAN ${e.nativeVlan}",
                    e.voiceVlan?.let { "VLAN $it" } ?: "None",
                    e.assignedIp,
                    e.adapterMacUsed,
                    e.gatewayPingMs,
                    "${e.cableLengthMeters}m",
                    if (e.passed) "PASS" else "FAIL",
                    e.notes
                ).joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" }
                sb.append(row).append("\n")
            }
            // The whole CSV is built in memory and written once.
            outFile.writeText(sb.toString())

            // If sharing throws, the file already exists on disk but the catch below still reports
            // failure.
            shareFile(context, outFile, "text/csv", "Share Port Audit CSV Report")
            true to "Exported ${entries.size} port audit records to ${outFile.name}"
        } catch (ex: Exception) {
            false to "CSV export failed: ${ex.message}"
        }
    }

    /**
     * Draws one A4 landscape page and shares it. The header always counts every entry, but at most
     * 18 rows are drawn in the table.
     */
    fun exportAndSharePdf(
        context: Context,
        entries: List<WallJackAuditEntry>,
        isWatermarkedPreview: Boolean = false
    ): Pair<Boolean, String> {
        return try {
            val exportDir = File(context.cacheDir, "reports")
            if (!exportDir.exists()) exportDir.mkdirs()

            val fmt = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US)
            val dateStr = fmt.format(Date())
            val filePrefix = if (isWatermarkedPreview) "GalraVik_PREVIEW_WATERMARKED_Audit_" else "GalraVik_Cisco_Audit_"
            val outFile = File(exportDir, "$filePrefix$dateStr.pdf")

            val pdf = PdfDocument()
            val pageInfo = PdfDocument.PageInfo.Builder(842, 595, 1).create() // A4 Landscape (842 x 595 points)
            val page = pdf.startPage(pageInfo)
            val canvas = page.canvas

            // 1. Background & Header
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#0F172A".toColorInt() // Dark slate
                style = Paint.Style.FILL
            }
            // The dark header band covers the full width from y 0 to 68, and both header text
            // baselines (32 and 52) fall inside it.
            canvas.drawRect(0f, 0f, 842f, 68f, bgPaint)

            val headTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                textSize = 18f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val subTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#38BDF8".toColorInt() // Sky blue
                textSize = 11f
            }

            val titleLabel = if (isWatermarkedPreview) {
                "GALRAVIK NETTOOLS (FREE PREVIEW) — WALL-JACK QUALIFICATION SAMPLE"
            } else {
                "GALRAVIK NETTOOLS — CISCO SWITCH & WALL-JACK QUALIFICATION REPORT"
            }
            canvas.drawText(titleLabel, 24f, 32f, headTextPaint)

            val datePrinted = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK).format(Date())
            // The pass count and total come from the full list rather than the 18 drawn rows, so
            // the header can report more ports than the table shows.
            val passCount = entries.count { it.passed }
            canvas.drawText("Generated: $datePrinted   |   Total Ports Audited: ${entries.size}   |   Passed: $passCount / ${entries.size}", 24f, 52f, subTextPaint)

            // 2. Watermark Banner For Free Tier Preview
            if (isWatermarkedPreview) {
                val warnFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = "#FEF3C7".toColorInt() // Warning Amber
                    style = Paint.Style.FILL
                }
                val warnStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = "#D97706".toColorInt()
                    style = Paint.Style.STROKE
                    strokeWidth = 1.5f
                }
                val warnText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = "#92400E".toColorInt()
                    textSize = 9.5f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                }
                // The fill and the stroke use the same rectangle. The stroke is drawn second so
                // the border sits on top of the fill.
                canvas.drawRect(20f, 70f, 822f, 84f, warnFill)
                canvas.drawRect(20f, 70f, 822f, 84f, warnStroke)
                canvas.drawText("FREE EDITION WATERMARKED PREVIEW — NOT FOR CLIENT HANDOVER. UPGRADE TO GALRAVIK ENGINEER PRO FOR UNWATERMARKED PDF & CSV EXPORTS.", 30f, 80f, warnText)
            }

            // 3. Table Column Headers
            val tableHeaderTop = if (isWatermarkedPreview) 88f else 82f
            // The table start moves from 82 to 88 with the watermark so the header clears the
            // banner, which ends at 84.
            val tableHeaderBottom = tableHeaderTop + 24f
            val rectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#1E293B".toColorInt()
            }
            canvas.drawRect(20f, tableHeaderTop, 822f, tableHeaderBottom, rectPaint)

            val colTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                textSize = 9.5f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }

            // Each heading's baseline sits 16 points into the 24-point band. The x positions here
            // must match the row x positions used below.
            canvas.drawText("JACK / ROOM", 26f, tableHeaderTop + 16f, colTextPaint)
            canvas.drawText("SWITCH HOSTNAME", 135f, tableHeaderTop + 16f, colTextPaint)
            canvas.drawText("PORT ID", 275f, tableHeaderTop + 16f, colTextPaint)
            canvas.drawText("PORT DESCRIPTION", 350f, tableHeaderTop + 16f, colTextPaint)
            canvas.drawText("DATA/VOICE VLAN", 500f, tableHeaderTop + 16f, colTextPaint)
            canvas.drawText("ASSIGNED IP", 600f, tableHeaderTop + 16f, colTextPaint)
            canvas.drawText("TDR / RTT", 695f, tableHeaderTop + 16f, colTextPaint)
            canvas.drawText("RESULT", 765f, tableHeaderTop + 16f, colTextPaint)

            // 4. Rows Rendering
            val textRowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#0F172A".toColorInt()
                textSize = 9f
            }
            val rowBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#F1F5F9".toColorInt()
            }
            val greenGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#15803D".toColorInt()
                textSize = 9.5f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val redGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#B91C1C".toColorInt()
                textSize = 9.5f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }

            // Without the watermark, the header spans 82 to 106, so the first baseline is 124 and
            // the 18th is 124 + 17 × 22 = 498. That leaves room on the 595-point page.
            var yPos = tableHeaderBottom + 18f
            // Entries after the 18th are silently left out, because the document has only one
            // page.
            val rowLimit = entries.take(18)
            for ((index, e) in rowLimit.withIndex()) {
                // Odd-indexed rows get a shaded band from 13 points above to 8 points below the
                // baseline, which gives alternating stripes.
                if (index % 2 == 1) {
                    canvas.drawRect(20f, yPos - 13f, 822f, yPos + 8f, rowBgPaint)
                }

                val rmLabel = "${e.jackId} (${e.roomNumber})"
                // Each text column is cut to a fixed character count so it does not run into the
                // next column's x position.
                canvas.drawText(rmLabel.take(18), 26f, yPos, textRowPaint)
                canvas.drawText(e.switchHostname.take(22), 135f, yPos, textRowPaint)
                canvas.drawText(e.switchPort.take(12), 275f, yPos, textRowPaint)
                canvas.drawText(e.portDescription.take(25), 350f, yPos, textRowPaint)
                
                // This produces, for example, V10 / Voice V20, or just V10 when there is no voice
                // VLAN. This value is not truncated.
                val vlanVal = "V${e.nativeVlan}" + (e.voiceVlan?.let { " / Voice V$it" } ?: "")
                canvas.drawText(vlanVal, 500f, yPos, textRowPaint)
                
                canvas.drawText(e.assignedIp.take(15), 600f, yPos, textRowPaint)
                // Cable length and ping are combined without truncation, for example 12m / 3ms.
                canvas.drawText("${e.cableLengthMeters}m / ${e.gatewayPingMs}", 695f, yPos, textRowPaint)
                
                val statusStr = if (e.passed) "PASS" else "FAIL"
                val statusCol = if (e.passed) greenGlow else redGlow
                canvas.drawText(statusStr, 765f, yPos, statusCol)

                // Moves down by the row pitch. This must stay at least 21 so the shaded bands of
                // neighbouring rows do not overlap.
                yPos += 22f
            }

            // 5. Large Diagonal Centered Watermarks for Free Preview PDF
            if (isWatermarkedPreview) {
                canvas.save()
                // Rotates 26 degrees counter-clockwise around x 421, which is half the 842-point
                // width, so the watermark lines tilt around the middle of the page.
                canvas.rotate(-26f, 421f, 320f)

                val megaWatermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // An alpha of 58 out of 255 is about 23 percent opacity, so the table stays
                    // readable under the watermark.
                    color = android.graphics.Color.argb(58, 220, 38, 38) // Transparent Red
                    textSize = 42f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                }

                val subMegaWatermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.argb(70, 180, 83, 9) // Transparent Amber/Brown
                    textSize = 20f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                }

                // With centre alignment, x 421 marks the middle of each line rather than its
                // start.
                canvas.drawText("DEMO PREVIEW — FREE EDITION", 421f, 250f, megaWatermarkPaint)
                canvas.drawText("UPGRADE TO GALRAVIK ENGINEER PRO TO REMOVE WATERMARK", 421f, 285f, subMegaWatermarkPaint)
                canvas.drawText("DEMO PREVIEW — FREE EDITION", 421f, 430f, megaWatermarkPaint)

                // Restores the unrotated canvas saved above before the page is finished.
                canvas.restore()
            }

            // The page must be finished before writeTo is called, and the document is closed only
            // after the stream has been written, or when opening or writing the file fails.
            pdf.finishPage(page)
            try {
                FileOutputStream(outFile).use { out ->
                    pdf.writeTo(out)
                }
            } finally {
                pdf.close()
            }

            val mailTitle = if (isWatermarkedPreview) "Preview Watermarked Audit PDF (Free Tier)" else "Share Cisco Audit PDF Report"
            // The chooser title and the file name prefix both depend on the preview flag.
            shareFile(context, outFile, "application/pdf", mailTitle)

            val summaryMsg = if (isWatermarkedPreview) {
                "Generated Watermarked Preview PDF (${outFile.name}) — Upgrade to Pro for clean client PDFs!"
            } else {
                "Generated Clean Pro PDF Audit Report: ${outFile.name}"
            }
            true to summaryMsg
        } catch (ex: Exception) {
            false to "PDF export failed: ${ex.message}"
        }
    }

    /**
     * Any exception thrown here propagates to the caller's catch and turns into a failed result.
     */
    private fun shareFile(context: Context, file: File, mimeType: String, chooserTitle: String) {
        // getUriForFile throws IllegalArgumentException if no provider with this authority is
        // configured to cover the reports folder in the cache directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            // The read grant lets the receiving app open the content URI. The new-task flag allows
            // starting from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser intent needs its own new-task flag, because it is the intent that is
        // actually started.
        context.startActivity(Intent.createChooser(shareIntent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
