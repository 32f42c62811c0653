package uk.co.galravik.nettools.engine

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.util.Locale

class DetectedUsbHardware(
    val usbDevice: UsbDevice,
    val chipsetDescription: String,
    val isSerialConsoleCable: Boolean
)

/** Finds the USB adapters and console cables on the OTG port and asks the user for access to them. */
class UsbHardwareEngine(private val context: Context) {
    companion object {
        private const val ACTION_USB_PERMISSION = "uk.co.galravik.nettools.USB_PERMISSION"
        // FTDI, Prolific, Silicon Labs and WCH: the usual USB serial console cable chips.
        private val SERIAL_VENDORS = setOf(0x0403, 0x067B, 0x10C4, 0x1A86)
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Called with the device and the user's answer once the system permission dialog closes. */
    var onPermissionResult: ((UsbDevice, Boolean) -> Unit)? = null

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            onPermissionResult?.invoke(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        }
    }

    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(permissionReceiver, filter)
    }

    fun scanAttachedUsbHardware(): List<DetectedUsbHardware> = usbManager.deviceList.values.map { dev ->
        DetectedUsbHardware(dev, describeChipset(dev), dev.vendorId in SERIAL_VENDORS)
    }

    private fun describeChipset(dev: UsbDevice): String = when (dev.vendorId) {
        0x0BDA -> when (dev.productId) {
            0x8152 -> "Realtek RTL8152 10/100"
            0x8153 -> "Realtek RTL8153 Gigabit"
            0x8156, 0x815B -> "Realtek RTL8156 2.5G"
            0x8157 -> "Realtek RTL8157 5G"
            else -> "Realtek USB Ethernet"
        }
        0x0B95 -> if (dev.productId == 0x1790) "ASIX AX88179 Gigabit" else "ASIX AX88772 10/100"
        0x0403 -> "FTDI USB Serial Console"
        0x067B -> "Prolific PL2303 USB Serial Console"
        0x10C4 -> "Silicon Labs CP210x USB Serial Console"
        0x1A86 -> "WCH CH340 USB Serial Console"
        else -> {
            val isCdc = (0 until dev.interfaceCount).any { dev.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
            if (isCdc) "USB CDC Ethernet" else String.format(Locale.US, "USB device %04X:%04X", dev.vendorId, dev.productId)
        }
    }

    fun hasUsbPermission(dev: UsbDevice): Boolean = usbManager.hasPermission(dev)

    fun requestUsbPermission(dev: UsbDevice) {
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        usbManager.requestPermission(dev, PendingIntent.getBroadcast(context, dev.deviceId, intent, PendingIntent.FLAG_MUTABLE))
    }

    /** Binds the app's sockets to the OS's Ethernet network, when the adapter has one, for in-band switch access. */
    fun rebindFreshEthernetNetworkIfAvailable() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ethernet = cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true }
        if (ethernet != null) cm.bindProcessToNetwork(ethernet)
    }
}
