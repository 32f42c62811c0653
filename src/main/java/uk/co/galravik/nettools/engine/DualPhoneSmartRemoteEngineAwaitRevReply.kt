package uk.co.galravik.nettools.engine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import uk.co.galravik.nettools.engine.DualPhoneSmartRemoteEngine.ControlEnvelope

/**
 * Waits for a REV reply. While it is pending and a pairing code of 4 to 8 characters
 * is set, the cloud relay is synced on each poll.
 */
internal suspend fun DualPhoneSmartRemoteEngine.awaitRevReply(
    revDef: CompletableDeferred<ControlEnvelope>
): ControlEnvelope {
    // Completion is checked before the first sleep, so an already completed revDef returns without
    // any sync or delay.
    while (!revDef.isCompleted) {
        if (activePairingCode.trim().length in 4..8) syncWithCloudRelay(false, null)
        delay(220L)
    }
    return revDef.await()
}
