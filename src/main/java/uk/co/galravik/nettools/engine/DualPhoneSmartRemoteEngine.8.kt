package uk.co.galravik.nettools.engine

import android.content.Context
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import uk.co.galravik.nettools.model.CableCategoryNvp
import uk.co.galravik.nettools.model.SmartRemotePeerStatus
import uk.co.galravik.nettools.model.TdrCableTestReport

class DualPhoneSmartRemoteEngine(context: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val gson = Gson()

    // Off-LAN 4G/Wi-Fi Code relay. Both phones POST to a rendezvous room named by the pairing
    // code; a remote sends its state, a main reads the remote's state back. Queued control
    // messages ride this relay and are delivered through the peer's inbox.
    private val cloudOutboxQueue = ConcurrentLinkedQueue<String>()
    private var lastCloudSeqSeen = 0
    var onRemotePeerDiscovered: ((SmartRemotePeerStatus) -> Unit)? = null

    internal suspend fun syncWithCloudRelay(
        isRemoteRole: Boolean,
        localStateForRemote: SmartRemotePeerStatus
    ): Boolean = withContext(Dispatchers.IO) {
        // Upper-casing with Locale.US keeps the room name the same on every device, even where the
        // default locale has different case rules, such as Turkish dotted and dotless i.
        val code = activePairingCode.trim().uppercase(Locale.US)
        // A code outside 4 to 8 characters skips the relay entirely, before any queued message is
        // taken.
        if (code.length !in 4..8) return@withContext false

        val outboundMsgs = mutableListOf<String>()
        // At most 12 queued messages go out per sync; any more wait in the queue for a later call.
        while (outboundMsgs.size < 12) {
            val msg = cloudOutboxQueue.poll() ?: break
            outboundMsgs.add(msg)
        }

        val roleParam = if (isRemoteRole) "remote" else "main"
        val url = "https://relay.example/nettools_remote.php?room=$code&role=$roleParam"

        var connection: HttpURLConnection? = null
        return@withContext try {
            // Prefer an out-of-band internet network when one exists; otherwise use the default route.
            val boundNetwork = findOutOfBandInternetNetwork()
            val requestUrl = URL(url)
            val opened = boundNetwork?.openConnection(requestUrl) ?: requestUrl.openConnection()
            connection = opened as HttpURLConnection
            connection.requestMethod = "POST"
            // Short connect and read limits (2.5 s and 2.8 s) keep an unreachable relay from
            // stalling one sync for long.
            connection.connectTimeout = 2500
            connection.readTimeout = 2800
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            val reqJson = gson.toJson(CloudSyncRequest(lastCloudSeqSeen, localStateForRemote, outboundMsgs))
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { out ->
                out.write(reqJson); out.flush()
            }

            if (connection.responseCode != 200) return@withContext false
            val reader = BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8))
            val respJson = reader.use { it.readText() }
            val resp = gson.fromJson(respJson, CloudSyncResponse::class.java) ?: return@withContext false
            if (!resp.ok) return@withContext false

            // The cursor only moves forward, so an older or out-of-order response never rewinds
            // the sequence sent next time.
            if (resp.latestSeq > lastCloudSeqSeen) lastCloudSeqSeen = resp.latestSeq

            // A main reports the live remote as a discovered peer, stamped with the relay
            // transport label and the time of receipt.
            if (!isRemoteRole && resp.remoteAlive && resp.remoteState != null) {
                onRemotePeerDiscovered?.invoke(resp.remoteState.copy(
                    localNetworkType = "4G/Wi-Fi Code ($code)",
                    lastSeenAtMs = System.currentTimeMillis()))
            }

            // Inbox messages go through the same control handler as LAN messages; relay-delivered
            // ones carry no reply IP.
            val inbox = resp.inbox ?: emptyList()
            for (msg in inbox) {
                handleIncomingControlJson(msg, "4G/Wi-Fi Code ($code)", null)
            }

            // A remote counts any ok reply as success; a main succeeds only while the relay
            // reports the remote alive.
            if (isRemoteRole) resp.ok else resp.remoteAlive
        } catch (e: Exception) {
            // Re-enqueue not-yet-delivered messages so a mid-flight failure doesn't drop them.
            outboundMsgs.forEach { cloudOutboxQueue.offer(it) }
            false
        } finally {
            // A failing disconnect is swallowed so cleanup cannot replace the result already
            // chosen.
            try { connection?.disconnect() } catch (ignored: Exception) {}
        }
    }

    suspend fun runDualEndedQualification(
        cableCategory: CableCategoryNvp,
        overrideNvpPercent: Float? = null,
        customProfileName: String? = null,
        customZeroTicks1G: Int? = null,
        customZeroTicksMultiGig: Int? = null,
        onProgress: (String) -> Unit
    ): TdrCableTestReport = withContext(Dispatchers.IO) {
        TODO()
    }
}
