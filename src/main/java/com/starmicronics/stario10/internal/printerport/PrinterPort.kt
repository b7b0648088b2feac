package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.rawport.RawPort

/**
 * Printer-level view over a RawPort. Timeouts are in milliseconds, and status queries differ per
 * interface and emulation.
 */
internal interface PrinterPort {
    val rawPort:RawPort
    var emulation:StarPrinterEmulation
    val isOpen: Boolean
    fun open()
    fun close()
    fun readBytes(size:Int):List<Byte>
    fun readBytesWithTimeout(size: Int, timeout: Int):List<Byte>
    fun readBytesInRange(range: Range<Int>): List<Byte>
    fun writeBytes(bytes:List<Byte>, timeout:Int)
    fun readAvailableBytes(maxCount: Int): List<Byte>
    fun setTimeout(timeout: Int)
    fun resetPrinter(timeout: Int)
    fun getQuickStatus(timeout: Int): StarPrinterStatus
    fun getStatus(timeout: Int): StarPrinterStatus
}
