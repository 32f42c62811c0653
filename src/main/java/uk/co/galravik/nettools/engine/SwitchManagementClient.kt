package uk.co.galravik.nettools.engine

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import org.snmp4j.CommunityTarget
import org.snmp4j.PDU
import org.snmp4j.Snmp
import org.snmp4j.mp.SnmpConstants
import org.snmp4j.smi.GenericAddress
import org.snmp4j.smi.OID
import org.snmp4j.smi.OctetString
import org.snmp4j.smi.VariableBinding
import org.snmp4j.transport.DefaultUdpTransportMapping
import uk.co.galravik.nettools.model.CiscoSwitchPort
import uk.co.galravik.nettools.model.SwitchPortStatus

/** Reads a managed switch: its interface status table over SSH, one port's IF-MIB row over SNMP v2c. */
object SwitchManagementClient {

    /** Runs one CLI command over an SSH exec channel and returns its output; a refused login or no connection throws. */
    fun runSshCommand(host: String, port: Int, user: String, password: String, command: String): String {
        val session = JSch().getSession(user, host, port)
        session.setPassword(password)
        // A field tool meets switches it has never seen; their host keys are accepted as offered.
        session.setConfig("StrictHostKeyChecking", "no")
        session.connect(5000)
        try {
            val channel = session.openChannel("exec") as ChannelExec
            channel.setCommand(command)
            val output = channel.inputStream
            channel.connect(5000)
            return output.bufferedReader().readText().also { channel.disconnect() }
        } finally {
            session.disconnect()
        }
    }

    /** Parses "show interfaces status": Port, Name and Status by the header's columns, then Vlan, Duplex, Speed and Type. */
    fun parseInterfaceStatus(text: String): List<CiscoSwitchPort> {
        val lines = text.lines()
        val header = lines.indexOfFirst { it.trimStart().startsWith("Port") && it.contains("Status") }
        if (header < 0) return emptyList()
        val nameAt = lines[header].indexOf("Name")
        val statusAt = lines[header].indexOf("Status")
        val vlanAt = lines[header].indexOf("Vlan")
        var copper = 0
        var uplink = 0
        return lines.drop(header + 1).filter { it.length > vlanAt && it.isNotBlank() }.map { line ->
            val shortName = line.substring(0, nameAt).trim()
            val rest = line.substring(vlanAt).trim().split(Regex("\\s+"), limit = 4)
            val type = rest.getOrElse(3) { "" }
            val isUplink = shortName.startsWith("Te", true) || type.contains("SFP", true) || type.contains("Not Present", true)
            CiscoSwitchPort(
                portNumber = if (isUplink) 48 + ++uplink else ++copper,
                shortName = shortName,
                status = when (line.substring(statusAt, vlanAt).trim()) {
                    "connected" -> SwitchPortStatus.UP
                    "err-disabled" -> SwitchPortStatus.ERR_DISABLED
                    "disabled" -> SwitchPortStatus.ADMIN_DOWN
                    else -> SwitchPortStatus.DOWN
                },
                description = line.substring(nameAt, statusAt).trim(),
                vlan = rest.getOrElse(0) { "" },
                duplex = rest.getOrElse(1) { "" },
                speed = rest.getOrElse(2) { "" },
                type = type
            )
        }
    }

    /**
     * Finds [portName] in IF-MIB ifDescr by walking it, then reads that row's admin and oper status,
     * speed and alias. Null when the agent does not answer or has no such port.
     */
    fun readPortOverSnmp(host: String, port: Int, community: String, portName: String): String? {
        val ifDescr = OID("1.3.6.1.2.1.2.2.1.2")
        val target = CommunityTarget(GenericAddress.parse("udp:$host/$port"), OctetString(community)).apply {
            version = SnmpConstants.version2c
            timeout = 1500
            retries = 1
        }
        Snmp(DefaultUdpTransportMapping()).use { snmp ->
            snmp.listen()
            fun request(type: Int, vararg oids: OID) = snmp.send(PDU(type, oids.map { VariableBinding(it) }), target).response?.variableBindings
            var cursor = ifDescr
            var index: Int? = null
            while (index == null) {
                val vb = request(PDU.GETNEXT, cursor)?.firstOrNull() ?: return null
                if (!vb.oid.startsWith(ifDescr)) return null
                if (vb.variable.toString().equals(portName, ignoreCase = true)) index = vb.oid.last()
                cursor = vb.oid
            }
            val row = request(
                PDU.GET,
                OID("1.3.6.1.2.1.2.2.1.7.$index"), OID("1.3.6.1.2.1.2.2.1.8.$index"),
                OID("1.3.6.1.2.1.2.2.1.5.$index"), OID("1.3.6.1.2.1.31.1.1.1.18.$index")
            ) ?: return null
            val admin = if (row[0].variable.toInt() == 1) "enabled" else "admin down"
            val oper = if (row[1].variable.toInt() == 1) "up" else "down"
            val mbps = row[2].variable.toLong() / 1_000_000
            return "$portName: $oper ($admin), $mbps Mbps, \"${row[3].variable}\""
        }
    }
}
