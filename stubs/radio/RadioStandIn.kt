// Stand-in for the phone's radios: feeds Robolectric's Wi-Fi, telephony, Bluetooth LE and GNSS
// shadows with what a site survey might see: three access points, an LTE, a 5G and a GSM cell, two
// BLE devices, and a sky of GPS, Galileo and GLONASS satellites reported every second.
package uk.co.galravik.nettools.stubs.radio

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import kotlin.concurrent.thread
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CellIdentityGsmBuilder
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthGsmBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.shadows.WifiScanResultBuilder

object RadioStandIn {
    @Volatile private var sky: Thread? = null

    fun apply(context: Context) {
        // The scan results, cell list and BLE results are set once and stay fixed until apply runs
        // again, whereas a real phone's scans and cell measurements change from one reading to the
        // next.
        Shadow.extract<ShadowWifiManager>(context.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ap("CORP-WIFI", "00:1a:2b:3c:4d:01", -48, 5180, "[WPA2-EAP-CCMP][ESS]"),
            ap("CORP-GUEST", "00:1a:2b:3c:4d:02", -63, 2437, "[WPA2-PSK-CCMP][ESS]"),
            ap("PRINTER-DIRECT", "00:1a:2b:3c:4d:03", -81, 2462, "[ESS]")
        ))
        Shadow.extract<ShadowTelephonyManager>(context.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(
            CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("234").setMnc("15").setCi(1234567).setLongOperatorName("Vodafone UK").setShortOperatorName("VF").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRssi(-70).build()).build(),
            CellInfoNrBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("234").setMnc("15").setNci(987654321L).setLongOperatorName("Vodafone UK").build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-101).build()).build(),
            CellInfoGsmBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("234").setMnc("30").setCid(4242).setOperatorAlphaLong("EE").build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build()).build()
        ))
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val le = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        listOf(Triple("AA:BB:CC:00:11:22", "Asset-Tag-07", -58), Triple("AA:BB:CC:00:11:33", "Meeting Room Beacon", -74)).forEach { (address, name, rssi) ->
            val record = ScanRecord.parseFromBytes(byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray())
            le.addScanResult(ScanResult(adapter.getRemoteDevice(address), record, rssi, System.nanoTime()))
        }
        val location = Shadow.extract<ShadowLocationManager>(context.getSystemService(LocationManager::class.java))
        val status = GnssStatus.Builder().apply {
            // Every satellite here gets the same 45° elevation, 90° azimuth and carrier frequency,
            // and this one status is sent unchanged each second, whereas a real receiver reports
            // its satellites moving and their signal levels varying.
            listOf(
                Triple(GnssStatus.CONSTELLATION_GPS, 5, 42f), Triple(GnssStatus.CONSTELLATION_GPS, 12, 38f), Triple(GnssStatus.CONSTELLATION_GPS, 25, 21f),
                Triple(GnssStatus.CONSTELLATION_GALILEO, 3, 40f), Triple(GnssStatus.CONSTELLATION_GLONASS, 7, 30f)
            ).forEach { (type, svid, cn0) ->
                addSatellite(type, svid, cn0, 45f, 90f, true, true, cn0 > 25f, true, 1575.42e6f, false, 0f)
            }
        }.build()
        // Assigned before it starts, so the loop sees itself as the current sky.
        sky = thread(start = false, isDaemon = true, name = "gnss-sky") {
            while (sky == Thread.currentThread()) {
                location.simulateGnssStatus(status)
                try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
            }
        }
        sky?.start()
    }

    private fun ap(ssid: String, bssid: String, rssi: Int, mhz: Int, caps: String) =
        WifiScanResultBuilder().setSsid("\"$ssid\"").setBssid(bssid).setRssi(rssi).setFrequency(mhz).setCapabilities(caps).build()

    fun stop() {
        sky = null
    }
}
