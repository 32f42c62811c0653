package uk.co.galravik.nettools.engine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import uk.co.galravik.nettools.engine.DualPhoneSmartRemoteEngine.ControlEnvelope

/**
 * Waits for a STATUS reply. While it is pending and a pairing code of 4 to 8 characters
 * is set, the cloud relay is synced on each poll.
 */
internal suspend fun DualPhoneSmartRemoteEngine.awaitStatusReply(
    statusDef: CompletableDeferred<ControlEnvelope>
): ControlEnvelope {
    while (!statusDef.isCompleted) {
        // Surrounding whitespace doesn't count toward the length; a blank code skips the relay
        // sync, but polling still continues.
        if (activePairingCode.trim().length in 4..8) syncWithCloudRelay(false, null)
        // Each poll sleeps 320 ms, so a reply that arrives just after a check is seen up to 320 ms
        // later.
        delay(320L)
    }
    return statusDef.await()
}
