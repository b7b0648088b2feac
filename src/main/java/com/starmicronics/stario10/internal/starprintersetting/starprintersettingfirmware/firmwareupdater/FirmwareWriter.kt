/*
 * Single-method contract that every factory-built firmware updater implements.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

internal interface FirmwareWriter {
    fun write(data: ByteArray)
}
