/*
 * Maps a raw port to the PrinterSession that detects its printer, choosing the implementation by
 * the port's runtime type. USB and USB accessory sessions also receive the Android Context.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.UsbAccessoryRawPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort

/**
 * The private constructor leaves the companion as the only entry point.
 */
class PrinterSessionFactory private constructor() {
    companion object PrinterSessionFactoryCompanion {
        /**
         * Branches are tested from top to bottom, so a port that matches several types gets the
         * first matching branch.
         */
        fun createSession(
            port: RawPort,
            context: Context,
        ): PrinterSession = when (port) {
            is LanRawPort -> PortPrinterSpec(port)
            is BluetoothPort -> AutoDetectPrinterSpec(port)
            is BluetoothRawPort -> DevicePrinterSpec(port)
            is UsbRawPort -> UsbDevicePrinterSpec(port, context)
            is UsbAccessoryRawPort -> UsbAccessoryPrinterSpec(port, context)
            else -> {
                // Any other RawPort subtype has this exception's stack trace logged before it is
                // thrown, so callers see a StarIO10UnknownException.
                val message = StarIO10ErrorMessage.getUnexpectedStateMessage()
                val exception = StarIO10UnknownException(message)
                LogHelper.createLogger(this).log { LogHelper.getStackTraceString(exception) }
                throw exception
            }
        }
    }
}
