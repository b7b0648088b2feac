package com.starmicronics.stario10.internal.rawport

import android.content.Context

/**
 * Bluetooth LE raw port for printers using the AT service.
 */
internal class AtServiceRawPort(identifier: String, context: Context) :
    BluetoothRawPort(ServiceType.ATService, identifier, context)
