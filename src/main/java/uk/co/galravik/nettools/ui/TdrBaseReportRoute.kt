/*
 * Runs a switch cable TDR test over Telnet on port 23 with the view model's console credentials,
 * target port and cable category, then returns the report. The engine gets two callbacks: one that
 * rebinds Ethernet for in-band routes and one that pushes progress text to the view model.
 */
package uk.co.galravik.nettools.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.galravik.nettools.engine.TdrCableDiagnosticsEngine
import uk.co.galravik.nettools.model.TdrCableTestReport

internal class TdrBaseReportRoute(
    private val targetSwitch: String,
    private val viewModel: NetToolsViewModel
) {
    suspend operator fun invoke(routeLabel: String, isOob: Boolean): TdrCableTestReport {
        var finalReport = TdrCableDiagnosticsEngine.runSwitchTdrOverTelnet(
            targetSwitch, 23, viewModel.consoleSshUser, 
            viewModel.consoleSshPassword, viewModel.tdrTargetPortInput, 
            viewModel.selectedCableCategory, 
            {
                // In-band routes need a fresh Ethernet binding before connecting
                if (!isOob) viewModel.usbEngine.rebindFreshEthernetNetworkIfAvailable()
            }, 
            { msg ->
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    // Each progress update is launched on the Main dispatcher in the view model
                    // scope, not written from the caller's thread.
                    viewModel.tdrLiveProgressText = msg
                }
            }
        )
        // Out-of-band runs on a non-default route get the route name appended to the device label
        if (isOob && routeLabel != "Default") {
            // E.g. adapter "Switch" on route "Console2" becomes "Switch (Console2)".
            finalReport = finalReport.copy(targetAdapterName = "${finalReport.targetAdapterName} ($routeLabel)")
        }
        return finalReport
    }
}
