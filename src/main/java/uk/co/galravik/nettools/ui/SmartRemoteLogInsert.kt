/*
 * Prepends a line to the remote activity log so the newest is first, dropping the last entry once
 * the size exceeds 40.
 */
package uk.co.galravik.nettools.ui

internal class SmartRemoteLogInsert(
    private val viewModel: NetToolsViewModel,
    private val line: String
) {
    suspend operator fun invoke() {
        viewModel.smartRemoteActivityLogs.add(0, line)
        if (viewModel.smartRemoteActivityLogs.size > 40) viewModel.smartRemoteActivityLogs.removeAt(viewModel.smartRemoteActivityLogs.lastIndex)
    }
}
