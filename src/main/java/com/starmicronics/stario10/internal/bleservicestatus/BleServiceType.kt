package com.starmicronics.stario10.internal.bleservicestatus

/**
 * A service status byte carries its service type in the upper four bits.
 */
internal enum class BleServiceType(val typeCode: UByte) {
    /**
     * typeCode is unsigned, and the value 3u fits in the four bits the type takes.
     */
    WLanSettingService(3u),
}
