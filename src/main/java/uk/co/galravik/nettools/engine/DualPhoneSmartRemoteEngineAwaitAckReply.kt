package uk.co.galravik.nettools.engine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import uk.co.galravik.nettools.engine.DualPhoneSmartRemoteEngine.ControlEnvelope

/**
 * Waits for an ACK reply. While it is pending and a pairing code of 4 to 8 characters
 * is set, the cloud relay is synced on each poll.
 */
internal suspend fun DualPhoneSmartRemoteEngine.awaitAckReply(
    ackDef: CompletableDeferred<ControlEnvelope>
): ControlEnvelope {
    while (!ackDef.isCompleted) {
        if (activePairingCode.trim().length in 4..8) syncWithCloudRelay(false, null)
        delay(180L)
    }
    // ackDef is already complete here, so await returns at once, or rethrows if it was completed
    // exceptionally.
    return ackDef.await()
}
