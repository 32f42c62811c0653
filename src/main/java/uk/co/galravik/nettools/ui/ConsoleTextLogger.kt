/*
 * Appends the text to the console log one line at a time; empty text still yields one empty entry.
 */
package uk.co.galravik.nettools.ui

internal class ConsoleTextLogger(
    private val text: String,
    private val viewModel: NetToolsViewModel
) {
    suspend operator fun invoke() {
        text.lines().forEach { line ->
            viewModel.appendConsoleLog(line, false, false)
        }
    }
}
