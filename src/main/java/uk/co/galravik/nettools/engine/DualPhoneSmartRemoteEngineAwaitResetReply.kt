package uk.co.galravik.nettools.engine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import uk.co.galravik.nettools.engine.DualPhoneSmartRemoteEngine.ControlEnvelope

/**
 * Waits for the reset reply. While it is pending and a pairing code of 4 to 8 characters
 * is set, the cloud relay is synced on each poll.
 */
internal suspend fun DualPhoneSmartRemoteEngine.awaitResetReply(
    resetDef: CompletableDeferred<ControlEnvelope>
): ControlEnvelope {
    // No timeout here: the loop ends only when resetDef completes or the calling coroutine is
    // cancelled during delay.
    while (!resetDef.isCompleted) {
        if (activePairingCode.trim().length in 4..8) syncWithCloudRelay(false, null)
        delay(200L)
    }
    return resetDef.await()
}
