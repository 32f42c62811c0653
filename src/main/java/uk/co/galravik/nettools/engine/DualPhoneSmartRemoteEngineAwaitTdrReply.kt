package uk.co.galravik.nettools.engine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import uk.co.galravik.nettools.engine.DualPhoneSmartRemoteEngine.ControlEnvelope

/**
 * Waits for a TDR reply. While it is pending and a pairing code of 4 to 8 characters
 * is set, the cloud relay is synced on each poll.
 */
internal suspend fun DualPhoneSmartRemoteEngine.awaitTdrReply(
    resDef: CompletableDeferred<ControlEnvelope>
): ControlEnvelope {
    while (!resDef.isCompleted) {
        if (activePairingCode.trim().length in 4..8) syncWithCloudRelay(false, null)
        delay(320L)
    }
    return resDef.await()
}
