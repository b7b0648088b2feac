/*
 * Holds a Bluetooth LE device along with facts about it: signal strength, model name, address,
 * whether it has the print and WLAN setting services, and the WLAN setting service status.
 */
package com.starmicronics.stario10.internal.printerinformation

import android.bluetooth.BluetoothDevice
import com.starmicronics.stario10.WLanSettingServiceStatus

/**
 * rssi defaults to -127 when not given. The other fields are mutable and start as null or false,
 * so they can be filled in after the object is created.
 */
internal data class BluetoothLeInformation(val device: BluetoothDevice,
                                           val rssi: Int = -127,
                                           var modelName: String? = null,
                                           var address: String? = null,
                                           var capPrintService: Boolean = false,
                                           var capWLanSettingService: Boolean = false,
                                           var wLanSettingServiceStatus: WLanSettingServiceStatus? = null)
