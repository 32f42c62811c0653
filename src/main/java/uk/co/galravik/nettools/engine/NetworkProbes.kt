package uk.co.galravik.nettools.engine

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.TimeUnit

/** ICMP through the system ping tool (what an unrooted phone has), and TCP connect probes. */
object NetworkProbes {
    val COMMON_PORTS = listOf(21, 22, 23, 25, 53, 80, 110, 135, 139, 143, 161, 443, 445, 554, 631, 1883, 3389, 5060, 8080, 8443, 9100)

    /** Runs ping and returns its output lines; an unknown name or a missing tool comes back as the tool's own message. */
    fun runPing(target: String, count: Int, ttl: Int? = null, waitSeconds: Int = 2): List<String> {
        val cmd = mutableListOf("ping", "-n", "-c", count.toString(), "-W", waitSeconds.toString())
        if (ttl != null) cmd += listOf("-t", ttl.toString())
        val process = ProcessBuilder(cmd + target).redirectErrorStream(true).start()
        process.waitFor((count * (waitSeconds + 1) + 5).toLong(), TimeUnit.SECONDS)
        return process.inputStream.bufferedReader().readLines().also { process.destroy() }
    }

    /** Milliseconds of one "64 bytes from …: icmp_seq=1 ttl=64 time=0.03 ms" reply line, or null. */
    fun replyTime(line: String): Float? = Regex("""time[=<]([\d.]+) ms""").find(line)?.groupValues?.get(1)?.toFloatOrNull()

    /** One hop of a trace: the address that answered at [ttl], its time, and whether it was the target. */
    fun traceHop(target: String, ttl: Int): Triple<String?, Float?, Boolean> {
        val started = System.nanoTime()
        val lines = runPing(target, 1, ttl, 1)
        val elapsed = (System.nanoTime() - started) / 1_000_000f
        lines.firstOrNull { it.contains(" bytes from ") }?.let { reply ->
            return Triple(reply.substringAfter("from ").substringBefore(":").trim(), replyTime(reply), true)
        }
        // "From 10.0.0.1 icmp_seq=1 Time to live exceeded"
        val hop = lines.firstOrNull { it.startsWith("From ") && it.contains("exceeded", ignoreCase = true) }
        return Triple(hop?.removePrefix("From ")?.substringBefore(" "), hop?.let { elapsed }, false)
    }

    fun tcpOpen(host: String, port: Int, timeoutMs: Int = 300): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    } catch (_: Exception) {
        false
    }

    /** The addresses of an IPv4 CIDR, at most a /24's worth, network and broadcast left out above /31. */
    fun hostsOf(cidr: String): List<String> {
        val (base, bits) = cidr.trim().split("/").let { it[0] to (it.getOrNull(1)?.toIntOrNull() ?: 32) }
        require(bits in 24..32) { "Scan at most a /24" }
        val parts = base.split(".").map { it.toInt() }
        require(parts.size == 4 && parts.all { it in 0..255 }) { "Not an IPv4 CIDR: $cidr" }
        val addr = parts.fold(0L) { acc, b -> (acc shl 8) or b.toLong() }
        val size = 1L shl (32 - bits)
        val network = addr and (size - 1).inv()
        val range = if (size <= 2) 0 until size else 1 until size - 1
        return range.map { i -> (network + i).let { a -> (0..3).joinToString(".") { ((a shr (24 - it * 8)) and 0xFF).toString() } } }
    }

    fun nameOf(host: String): String = try {
        InetAddress.getByName(host).canonicalHostName.takeIf { it != host } ?: ""
    } catch (_: Exception) {
        ""
    }

    fun formatMs(ms: Float) = String.format(Locale.UK, "%.2f ms", ms)
}
