package uk.co.galravik.nettools.model

/** A live host found by the LAN scan. */
data class LanHost(val address: String, val name: String, val openPorts: List<Int>)

/** A node of the topology map; up is null until the monitor has checked it. */
data class TopologyNode(val label: String, val address: String, val port: Int?, val up: Boolean? = null, val checkedAt: String = "")
