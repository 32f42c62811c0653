package uk.co.galravik.nettools.ui

/** The eleven tools, in the order the tablet bar shows them. */
enum class NetToolTab(val title: String) {
    DISCOVERY("Discovery"),
    SWITCH("Switch"),
    TDR_CABLE("TDR Cable"),
    DHCP_SERVER("DHCP Server"),
    IP_MAC("IP & MAC"),
    PING_TRACE("Ping & Trace"),
    LAN_SCAN("LAN Scan"),
    SCANNER("Scanner"),
    TOPOLOGY_MAP("Topology"),
    CONSOLE_REPORT("Console"),
    SPEED_TEST("Speed Test")
}
