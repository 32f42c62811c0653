package uk.co.galravik.nettools.model

data class TrunkVlanTraffic(
    val vlanId: Int,
    val vlanName: String,
    val frameCount: Int,
    val dhcpSubnetMask: String,
    val defaultGateway: String
)
