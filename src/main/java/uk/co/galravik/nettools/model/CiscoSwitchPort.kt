package uk.co.galravik.nettools.model

/** One row of the switch's interface status table; portNumber counts copper ports 1-48, then uplinks 49 on. */
data class CiscoSwitchPort(
    val portNumber: Int,
    val shortName: String,
    val status: SwitchPortStatus,
    val description: String = "",
    val vlan: String = "",
    val duplex: String = "",
    val speed: String = "",
    val type: String = ""
) {
    fun isUplinkSfp(): Boolean = portNumber > 48 || type.contains("SFP", ignoreCase = true) || shortName.startsWith("Te", ignoreCase = true)
}
