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
    /**
     * Readies the printer once the raw port is open, by resetting it.
     */
    fun open(timeout: Int) = resetPrinter(timeout)
    /**
     * Writes return only once their bytes are sent, so nothing is left to wait for.
     */
    fun waitForCompletion(timeout: Int) {}
    fun close()
    fun peekBytes(size:Int):List<Byte>
    fun readBytesWithTimeout(size: Int, timeout: Int):List<Byte>
    fun readBytesInRange(range: Range<Int>): List<Byte>
    fun writeBytes(bytes:List<Byte>, timeout:Int)
    fun readAvailableBytes(maxCount: Int): List<Byte>
    fun setTimeout(timeout: Int)
    fun resetPrinter(timeout: Int)
    fun getQuickStatus(timeout: Int): StarPrinterStatus
    fun getStatus(timeout: Int): StarPrinterStatus
}
