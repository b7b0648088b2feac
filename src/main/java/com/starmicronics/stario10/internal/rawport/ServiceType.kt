package com.starmicronics.stario10.internal.rawport

/**
 * GATT service a Bluetooth LE raw port talks to; it selects the service and characteristic UUIDs.
 */
internal enum class ServiceType {
    PrintService,
    ATService
}
