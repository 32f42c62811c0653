// Stand-in for a managed 48-port switch with 4 SFP uplinks (CORE-SW-01). It keeps a port table
// (status, VLAN, speed, duplex, description) and a modelled cable per copper port, and serves on
// this machine (127.0.0.1) its CLI over Telnet and SSH (login, show interfaces status, the cable
// TDR) and an SNMP v2c agent answering IF-MIB GET and GETNEXT from the same port table.
package uk.co.galravik.nettools.stubs.switch

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.TreeMap
import kotlin.concurrent.thread
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ShellFactory
import org.snmp4j.CommandResponder
import org.snmp4j.CommandResponderEvent
import org.snmp4j.PDU
import org.snmp4j.Snmp
import org.snmp4j.mp.StatusInformation
import org.snmp4j.smi.Address
import org.snmp4j.smi.Gauge32
import org.snmp4j.smi.Integer32
import org.snmp4j.smi.Null
import org.snmp4j.smi.OID
import org.snmp4j.smi.OctetString
import org.snmp4j.smi.UdpAddress
import org.snmp4j.smi.Variable
import org.snmp4j.smi.VariableBinding
import org.snmp4j.transport.DefaultUdpTransportMapping

class SwitchStandIn(val user: String = "admin", val password: String = "cisco") {
    /** A pair's reflection: meters to it and what the switch calls it (Normal, Open, Short). */
    data class TdrPair(val meters: Int, val status: String = "Normal")

    data class Port(
        val name: String,
        val description: String,
        var status: String,
        val vlan: String,
        val duplex: String,
        val speed: String,
        val type: String,
        val cable: List<TdrPair>
    )

    val hostname = "CORE-SW-01"
    val ports: List<Port> = (1..48).map { n ->
        val length = 8 + (n * 7) % 80
        val status = when (n) { 7, 15, 33, 41 -> "notconnect"; 9 -> "err-disabled"; 20 -> "disabled"; else -> "connected" }
        val up = status == "connected"
        val cable = when {
            n == 5 -> listOf(TdrPair(length), TdrPair(length), TdrPair(17, "Open"), TdrPair(length))
            n == 6 -> listOf(TdrPair(length), TdrPair(3, "Short"), TdrPair(length), TdrPair(length))
            // No far-end PHY: every pair reflects open at the cable's end.
            !up -> List(4) { TdrPair(length, "Open") }
            else -> List(4) { TdrPair(length) }
        }
        Port(
            "Gi1/0/$n", if (n == 12) "Field tech patch" else if (n % 6 == 0) "AP-Floor${n / 6}" else "Desk ${n}",
            status, if (n % 6 == 0) "trunk" else if (n in 25..36) "20" else "10",
            if (up) "a-full" else "auto", if (up) "a-1000" else "auto", "10/100/1000BaseTX", cable
        )
    } + (1..4).map { n ->
        Port("Te1/1/$n", if (n <= 2) "Uplink DIST-$n" else "", if (n <= 2) "connected" else "notconnect", "trunk",
            if (n <= 2) "full" else "auto", if (n <= 2) "10G" else "auto", if (n <= 2) "SFP-10GBase-SR" else "Not Present", emptyList())
    }

    private val tdrRun = mutableSetOf<String>()
    private var server: ServerSocket? = null

    fun findPort(name: String): Port? {
        val n = name.trim().lowercase()
        val short = when {
            n.startsWith("gigabitethernet") -> "gi" + n.removePrefix("gigabitethernet")
            n.startsWith("tengigabitethernet") -> "te" + n.removePrefix("tengigabitethernet")
            else -> n
        }
        return ports.firstOrNull { it.name.lowercase() == short }
    }

    /** One CLI command, as the switch answers it. */
    fun execute(command: String): String {
        val words = command.trim().split(Regex("\\s+"))
        val line = words.joinToString(" ").lowercase()
        // Only the commands below are recognised, and the only abbreviation taken is "sh int
        // status"; anything else, including configuration commands, gets the invalid-input reply,
        // whereas IOS accepts any unambiguous abbreviation.
        return when {
            line.isEmpty() -> ""
            line == "show interfaces status" || line == "sh int status" -> buildString {
                append(String.format("%-13s%-19s%-13s%-11s%7s %6s %s\r\n", "Port", "Name", "Status", "Vlan", "Duplex", "Speed", "Type"))
                ports.forEach { p -> append(String.format("%-13s%-19s%-13s%-11s%7s %6s %s\r\n", p.name, p.description.take(18), p.status, p.vlan, p.duplex, p.speed, p.type)) }
            }
            line.startsWith("test cable-diagnostics tdr interface ") -> {
                val port = findPort(words.last()) ?: return "% Invalid input detected at '^' marker.\r\n"
                if (port.cable.isEmpty()) return "% TDR test is not supported on ${port.name}\r\n"
                // In this stub the test counts as finished the moment it is issued, so a show
                // straight after it already has results; on a real switch the test takes several
                // seconds to run.
                tdrRun += port.name
                "TDR test started on interface ${port.name}\r\nUse 'show cable-diagnostics tdr' to read the TDR results.\r\n"
            }
            line.startsWith("show cable-diagnostics tdr interface ") -> {
                val port = findPort(words.last()) ?: return "% Invalid input detected at '^' marker.\r\n"
                if (port.name !in tdrRun) return "% TDR test was never issued on ${port.name}\r\n"
                buildString {
                    // The run time is always the fixed text "just now", never a timestamp.
                    append("TDR test last run on: just now\r\n\r\n")
                    append("Interface Speed Local pair Pair length        Remote pair Pair status\r\n")
                    append("--------- ----- ---------- ------------------ ----------- --------------------\r\n")
                    val speed = if (port.status == "connected") "1000M" else "auto"
                    port.cable.forEachIndexed { i, pair ->
                        val prefix = if (i == 0) String.format("%-10s%-6s", port.name, speed) else " ".repeat(16)
                        val remote = if (pair.status == "Normal") "Pair ${'A' + i}" else "N/A"
                        append(String.format("%sPair %c     %-4d +/- 5  meters %-11s %s\r\n", prefix, 'A' + i, pair.meters, remote, pair.status))
                    }
                }
            }
            // Version and uptime are fixed text that never changes.
            line == "show version" -> "Cisco IOS XE Software, Version 17.9.4 (stand-in)\r\n$hostname uptime is 42 days\r\n"
            else -> "% Invalid input detected at '^' marker.\r\n"
        }
    }

    /** Serves the CLI over Telnet on 127.0.0.1:[port]. */
    fun startTelnet(port: Int = 23): SwitchStandIn = apply {
        val listener = ServerSocket(port, 16, InetAddress.getByName("127.0.0.1")).also { server = it }
        thread(isDaemon = true, name = "switch-telnet") {
            while (!listener.isClosed) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { telnetSession(client) }; client.close() }
            }
        }
    }

    fun stop() {
        server?.close()
        ssh?.stop(true)
        snmp?.close()
    }

    private var ssh: SshServer? = null
    private var snmp: Snmp? = null

    /** Serves the CLI over SSH: an exec channel runs one command, a shell channel gets the prompt. */
    fun startSsh(port: Int = 22): SwitchStandIn = apply {
        ssh = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            this.port = port
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == user && p == password }
            commandFactory = CommandFactory { _, command -> CliChannel(command) }
            shellFactory = ShellFactory { CliChannel(null) }
            start()
        }
    }

    private inner class CliChannel(private val command: String?) : Command {
        private lateinit var input: InputStream
        private lateinit var output: java.io.OutputStream
        private var exit: ExitCallback? = null
        override fun setInputStream(inp: InputStream) { input = inp }
        override fun setOutputStream(out: java.io.OutputStream) { output = out }
        override fun setErrorStream(err: java.io.OutputStream) {}
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) {}
        override fun start(channel: ChannelSession, env: Environment) {
            thread(isDaemon = true) {
                fun say(text: String) = output.write(text.toByteArray()).also { output.flush() }
                runCatching {
                    if (command != null) {
                        say(execute(command))
                    } else {
                        say("$hostname#")
                        while (true) {
                            val line = readLine(input)?.trim() ?: break
                            if (line == "exit") break
                            say(execute(line) + "$hostname#")
                        }
                    }
                }
                exit?.onExit(0)
            }
        }
    }

    private fun fullName(short: String) = short.replace(Regex("^Gi"), "GigabitEthernet").replace(Regex("^Te"), "TenGigabitEthernet")

    /** IF-MIB over SNMP v2c for [community]: ifDescr, ifSpeed, ifAdminStatus, ifOperStatus and ifAlias per port. */
    fun startSnmp(port: Int = 161, community: String = "public"): SwitchStandIn = apply {
        // Only these five columns are served for each port, with no ifHighSpeed, counters or other
        // MIB groups, unlike a real agent.
        val table = TreeMap<OID, Variable>()
        ports.forEachIndexed { i, p ->
            val n = i + 1
            val bps = when (p.speed.removePrefix("a-")) { "1000" -> 1_000_000_000L; "10G" -> 4_294_967_295L; "100" -> 100_000_000L; else -> 0L }
            table[OID("1.3.6.1.2.1.2.2.1.2.$n")] = OctetString(fullName(p.name))
            table[OID("1.3.6.1.2.1.2.2.1.5.$n")] = Gauge32(bps)
            table[OID("1.3.6.1.2.1.2.2.1.7.$n")] = Integer32(if (p.status == "disabled") 2 else 1)
            table[OID("1.3.6.1.2.1.2.2.1.8.$n")] = Integer32(if (p.status == "connected") 1 else 2)
            table[OID("1.3.6.1.2.1.31.1.1.1.18.$n")] = OctetString(p.description)
        }
        snmp = Snmp(DefaultUdpTransportMapping(UdpAddress("127.0.0.1/$port"))).apply {
            addCommandResponder(object : CommandResponder {
                override fun <A : Address> processPdu(event: CommandResponderEvent<A>) {
                    val request = event.pdu ?: return
                    if (String(event.securityName) != community) return
                    val response = PDU().apply { type = PDU.RESPONSE; requestID = request.requestID }
                    // Every request type other than GETNEXT is answered as a plain GET, including
                    // GETBULK and SET, whereas a real agent expands GETBULK repetitions and does
                    // not answer a SET as if it were a read.
                    request.variableBindings.forEach { vb ->
                        response.add(
                            if (request.type == PDU.GETNEXT) table.higherEntry(vb.oid)?.let { VariableBinding(it.key, it.value) } ?: VariableBinding(vb.oid, Null.endOfMibView)
                            else VariableBinding(vb.oid, table[vb.oid] ?: Null.noSuchObject)
                        )
                    }
                    event.messageDispatcher.returnResponsePdu(
                        event.messageProcessingModel, event.securityModel, event.securityName, event.securityLevel,
                        response, event.maxSizeResponsePDU, event.stateReference, StatusInformation()
                    )
                    event.isProcessed = true
                }
            })
            listen()
        }
    }

    private fun telnetSession(client: Socket) {
        val input = client.getInputStream()
        val out = client.getOutputStream()
        fun say(text: String) = out.write(text.toByteArray()).also { out.flush() }
        say("\r\nUser Access Verification\r\n\r\nUsername: ")
        val name = readLine(input) ?: return
        say("Password: ")
        val pass = readLine(input) ?: return
        if (name != user || pass != password) {
            say("% Login invalid\r\n")
            return
        }
        say("$hostname#")
        while (true) {
            val command = readLine(input) ?: return
            if (command.trim() == "exit") return
            say(execute(command) + "$hostname#")
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            when {
                b == 255 -> { input.read(); input.read() }
                b == '\n'.code -> return line.toString().trimEnd('\r')
                else -> line.append(b.toChar())
            }
        }
    }
}
