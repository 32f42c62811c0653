package uk.co.galravik.nettools.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.pow

/** What one scan row shows; expanded toggles its extra line in place. */
sealed class RadioScanItem {
    var expanded by mutableStateOf(false)
    abstract val title: String
    abstract val detail: String
    abstract val signal: Int?
}

data class WifiApScanItem(val ssid: String, val bssid: String, val channel: Int, val frequencyMhz: Int, val rssiDbm: Int, val security: String) : RadioScanItem() {
    override val title get() = ssid.ifBlank { "(hidden)" }
    override val detail get() = "$bssid • ch $channel ($frequencyMhz MHz) • $security"
    override val signal get() = rssiDbm
}

data class CellTowerScanItem(val generation: CellGenerationFilter, val operator: String, val cellId: String, val signalDbm: Int, val registered: Boolean) : RadioScanItem() {
    override val title get() = "${generation.label} ${operator.ifBlank { "unknown operator" }}"
    override val detail get() = "cell $cellId${if (registered) " • serving" else ""}"
    override val signal get() = signalDbm
}

data class BluetoothScanItem(val name: String, val address: String, val rssiDbm: Int) : RadioScanItem() {
    override val title get() = name.ifBlank { "(no name)" }
    override val detail get() = address
    override val signal get() = rssiDbm
}

data class SatelliteScanItem(val constellation: SatelliteConstellationFilter, val svid: Int, val cn0DbHz: Float, val usedInFix: Boolean) : RadioScanItem() {
    override val title get() = "${constellation.label} $svid"
    override val detail get() = "C/N0 ${"%.1f".format(java.util.Locale.UK, cn0DbHz)} dB-Hz${if (usedInFix) " • used in fix" else ""}"
    override val signal: Int? get() = null
}

enum class CellGenerationFilter(val label: String) { ALL("All"), NR_5G("5G"), LTE_4G("4G"), WCDMA_3G("3G"), GSM_2G("2G") }

/** GnssStatus constellation types; ALL lets every one through. */
enum class SatelliteConstellationFilter(val label: String, val gnssType: Int) {
    ALL("All", -1), GPS("GPS", 1), SBAS("SBAS", 2), GLONASS("GLONASS", 3), QZSS("QZSS", 4), BEIDOU("BeiDou", 5), GALILEO("Galileo", 6)
}

/**
 * Indoor log-distance path loss: d = 10^((P1m - RSSI) / (10 n)) metres, with the received power
 * at 1 m (-40 dBm) and the exponent n of the environment.
 */
enum class IndoorPathLossEnv(val label: String, val exponent: Double) {
    OPEN_PLAN("Open plan", 2.0), OFFICE("Office walls", 3.0), DENSE("Dense / concrete", 4.0);

    fun distanceMeters(rssiDbm: Int, powerAt1mDbm: Int = -40): Double = 10.0.pow((powerAt1mDbm - rssiDbm) / (10 * exponent))
}
