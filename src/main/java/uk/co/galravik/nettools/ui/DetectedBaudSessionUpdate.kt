/*
 * Records a detected baud rate and retitles the console session, e.g. 9600 gives "USB Serial (9600
 * 8N1)".
 */
package uk.co.galravik.nettools.ui

internal class DetectedBaudSessionUpdate(
    private val viewModel: NetToolsViewModel,
    private val detectedBaud: Int
) {
    suspend operator fun invoke() {
        viewModel.consoleBaudRate = detectedBaud
        viewModel.activeConsoleSessionTitle = "USB Serial ($detectedBaud 8N1)"
    }
}
