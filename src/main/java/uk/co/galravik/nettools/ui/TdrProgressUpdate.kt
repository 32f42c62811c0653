/*
 * Sets the view model's live TDR progress text to the given message.
 */
package uk.co.galravik.nettools.ui

internal class TdrProgressUpdate(
    private val viewModel: NetToolsViewModel,
    private val msg: String
) {
    suspend operator fun invoke() {
        viewModel.tdrLiveProgressText = msg
    }
}
