/*
 * Abstract base for firmware writers that holds the printer port and spool control; subclasses may
 * override both properties.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.internal.printercontrol.SpoolControl
import com.starmicronics.stario10.internal.printerport.PrinterPort

internal abstract class BaseFirmwareUpdater(
    internal open val port: PrinterPort,
    internal open val printerControl: SpoolControl
) : FirmwareWriter
