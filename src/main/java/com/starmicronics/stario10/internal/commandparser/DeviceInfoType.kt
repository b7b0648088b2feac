package com.starmicronics.stario10.internal.commandparser

/**
 * The items of a printer-information reply, keyed "BtAdS=", "LaNmA=", "WLanMac=", "UsSrN=" and
 * "PrSrN=".
 */
internal enum class DeviceInfoType {
    /**
     * The declaration order follows the order of the keys listed above.
     */
    BluetoothAddress,
    MacAddress,
    WLANMacAddress,
    UsbSerialNumber,
    ProductSerialNumber,
}
