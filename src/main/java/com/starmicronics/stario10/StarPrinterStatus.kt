/*
 * Holds one printer status: five summary flags that only module code sets, plus one detail object.
 * hasError starts true, so a status that was never filled in reads as an error. The same
 * PrinterStatus instance is handed out by the public getDetail, typed as StarPrinterStatusDetail,
 * and by both internal accessors, so internal writes show up in what callers already hold.
 */
package com.starmicronics.stario10

import android.util.Log
import com.starmicronics.stario10.internal.PrinterStatus
import com.starmicronics.stario10.internal.util.ObjectDumper

class StarPrinterStatus {

    var coverOpen: Boolean = false
        internal set
    var drawerOpenCloseSignal: Boolean = false
        internal set
    var paperEmpty: Boolean = false
        internal set
    var paperNearEmpty: Boolean = false
        internal set
    var hasError: Boolean = true
        internal set

    private val mDetail = PrinterStatus()

    fun getDetail(): StarPrinterStatusDetail = mDetail

    internal fun getDetailInternal(): PrinterStatus = mDetail

    internal val detailInternal: PrinterStatus
        /**
         * The JvmName avoids a clash between this getter's default JVM name and the
         * getDetailInternal function above.
         */
        @JvmName("detailInternalValue") get() = mDetail

    /**
     * Logs a warning on every call and copies the detail's dumped fields into a new map.
     */
    fun getReserved(): Map<String, Any?> {
        Log.w("StarPrinterStatus", "Reserved parameter.")

        val result = mutableMapOf<String, Any?>()
        result.putAll(ObjectDumper.toFieldMap(mDetail))
        return result
    }

    override fun toString(): String {
        return "hasError : $hasError, coverOpen : $coverOpen, drawerOpenCloseSignal : $drawerOpenCloseSignal, paperEmpty : $paperEmpty, paperNearEmpty : $paperNearEmpty"
    }
}
