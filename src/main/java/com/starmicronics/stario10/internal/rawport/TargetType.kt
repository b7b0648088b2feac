package com.starmicronics.stario10.internal.rawport

/**
 * What a raw port is opened for: printing, or the Bluetooth LE setting device (AT service).
 */
internal enum class TargetType {
    Print,
    SettingDevice
}
