package uk.co.galravik.nettools.model

data class AdapterLinkState(
    val isUsbEthernetAttached: Boolean = false,
    val isOsEthernetActive: Boolean = false,
    val isWifiActive: Boolean = false,
    val wifiSsid: String = "",
    val wifiBssid: String = "",
    val isCellularActive: Boolean = false,
    val cellularNetworkTypeLabel: String = "",
    val cellularOperatorName: String = "",
    val isBoundToEthernet: Boolean = false,
    val interfaceName: String = "detecting...",
    val usbChipsetName: String = "No USB-to-RJ45 Adapter Attached",
    val usbVendorProductId: String = "—",
    val factoryMac: String = "—",
    val activeMac: String = "—",
    val isMacCloned: Boolean = false,
    val silentZeroTxMode: Boolean = false,
    
    // IP configuration
    val ipMode: IpConfigMode = IpConfigMode.DHCP,
    val ipv4Address: String = "0.0.0.0",
    val subnetMask: String = "255.255.255.0",
    val cidrPrefix: Int = 24,
    val defaultGateway: String = "0.0.0.0",
    val publicWanIp: String = "",
    val primaryDns: String = "8.8.8.8",
    val secondaryDns: String = "1.1.1.1",
    val ipv6LinkLocal: String = "—",
    
    val trunkVlanTagOverride: Int? = null,
    val linkSpeedMbps: Int = 0,
    val duplex: String = "Auto",
    val mtu: Int = 1500
) {
    // Formats the active MAC as xxxx.xxxx.xxxx; returns it unchanged if it is not 12 hex digits
    fun activeMacCiscoFormat(): String {
        // Separators are stripped and letters lowercased first, so "AA:BB:CC:DD:EE:FF" becomes
        // "aabbccddeeff".
        val raw = activeMac.replace(":", "").replace("-", "").replace(".", "").lowercase()
        // Only the length is checked, so the default "—" (length 1) comes back as is.
        if (raw.length != 12) return activeMac
        // For example, "aabbccddeeff" becomes "aabb.ccdd.eeff".
        return "${raw.substring(0, 4)}.${raw.substring(4, 8)}.${raw.substring(8, 12)}"
    }

    fun activeInterfaceWithSsidOrCell(): String {
        // Wi-Fi is checked first, so if both Wi-Fi and cellular are active with non-blank labels,
        // the SSID is shown. A blank SSID falls through to the cellular check.
        return if (isWifiActive && wifiSsid.isNotBlank()) {
            "$interfaceName ($wifiSsid)"
        } else if (isCellularActive && cellularNetworkTypeLabel.isNotBlank()) {
            "$interfaceName ($cellularNetworkTypeLabel)"
        } else {
            // With the defaults this returns "detecting...".
            interfaceName
        }
    }
}
