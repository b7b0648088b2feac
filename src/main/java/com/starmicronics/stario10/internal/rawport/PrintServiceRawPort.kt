package com.starmicronics.stario10.internal.rawport

import android.content.Context

/**
 * Bluetooth LE raw port for printers using the print service.
 */
internal class PrintServiceRawPort(identifier: String, context: Context) :
    BluetoothRawPort(ServiceType.PrintService, identifier, context)
