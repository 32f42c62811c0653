/*
 * Shows a flashing locate alert naming the sender in upper case for 3.2 seconds.
 */
package uk.co.galravik.nettools.ui

import kotlinx.coroutines.delay

internal class JackIdBuzzPulse(
    private val viewModel: NetToolsViewModel,
    private val fromWho: String
) {
    suspend operator fun invoke() {
        viewModel.jackIdBuzzFlashing = true
        viewModel.jackIdBuzzMessage = "🔔 JACK-ID LOCATE SIGNAL FROM ${fromWho.uppercase()}!"
        delay(3200)
        // Only the flash flag is reset; the message text stays set.
        viewModel.jackIdBuzzFlashing = false
    }
}
