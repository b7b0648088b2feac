/*
 * Chooses the PrinterPort implementation for a raw port, first by interface type, then by
 * emulation, and in some cases by model traits. LAN and Bluetooth map the Star emulations and
 * ESC/POS to their own classes, and only Bluetooth also takes the mobile ESC/POS emulation. USB
 * splits first on accessory versus device. Any combination without a branch is logged and throws
 * StarIO10UnknownException. The chosen port gets its emulation set before it is returned.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerspec.hasAutomaticStatus
import com.starmicronics.stario10.internal.printerspec.isPollingModel
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.rawport.LanRawPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.UsbAccessoryRawPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort

/**
 * The private constructor leaves create in the companion object as the only entry point.
 */
internal class PrinterPortFactory private constructor() {
    companion object {
        fun create(
            port: RawPort,
            emulation: StarPrinterEmulation,
            model: StarPrinterModel
        ): PrinterPort {
            return when (port.interfaceType) {
                InterfaceType.Lan -> {
                    when (emulation) {
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarGraphic,
                        StarPrinterEmulation.StarPRNT -> {
                            // The flag comes from the model's automatic-status trait. A port
                            // reporting InterfaceType.Lan must be a LanRawPort, otherwise the cast
                            // throws ClassCastException.
                            Tcp9100StatusPort(port as LanRawPort, model.hasAutomaticStatus)
                        }
                        StarPrinterEmulation.EscPos -> {
                            LanEscPosPort(port as LanRawPort)
                        }
                        else -> {
                            val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                            LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.errorText(e) }
                            throw e
                        }
                    }
                }
                InterfaceType.Bluetooth -> {
                    when (emulation) {
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarGraphic,
                        StarPrinterEmulation.StarPRNT -> {
                            BluetoothStarPort(port as BluetoothPort)
                        }
                        StarPrinterEmulation.EscPos -> {
                            BluetoothEscPosPort(port as BluetoothPort)
                        }
                        // Only the Bluetooth branch accepts EscPosMobile. On LAN or a USB device,
                        // that emulation reaches an else branch and throws.
                        StarPrinterEmulation.EscPosMobile -> {
                            BluetoothEscPosMobilePort(port as BluetoothPort)
                        }
                        else -> {
                            val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                            LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.errorText(e) }
                            throw e
                        }
                    }
                }
                InterfaceType.Usb -> {
                    // A USB accessory port gets SimpleStatusPort whatever the emulation, so even
                    // Unknown is accepted on this path.
                    if (port is UsbAccessoryRawPort) {
                        SimpleStatusPort(port)
                    } else {
                        when (emulation) {
                            StarPrinterEmulation.StarLine,
                            StarPrinterEmulation.StarDot,
                            StarPrinterEmulation.StarGraphic,
                            StarPrinterEmulation.StarPRNT -> {
                                // USB devices with a Star emulation are split by model. Polling
                                // models get PollingPrinterPort and the rest get BasicStatusPort;
                                // for example, StarPRNT on a non-polling model gives
                                // BasicStatusPort.
                                if (model.isPollingModel) {
                                    PollingPrinterPort(port as UsbRawPort)
                                } else {
                                    BasicStatusPort(port as UsbRawPort)
                                }
                            }
                            StarPrinterEmulation.EscPos -> {
                                UsbEscPosPort(port as UsbRawPort)
                            }
                            else -> {
                                val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                                LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.errorText(e) }
                                throw e
                            }
                        }
                    }
                }
                else -> {
                    val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                    LogHelper.formatter.loggerFor(this).log { LogHelper.formatter.errorText(e) }
                    throw e
                }
            }.apply {
                this.emulation= emulation
            }
        }
    }
}
