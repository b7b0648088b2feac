/*
 * Holds one printer status reading as nullable fields, where null means the value has not been
 * set. Most fields implement StarPrinterStatusDetail, and the rest are internal only. Values are
 * filled in from outside. Several accessors share storage: sequenceNumber, printCode and
 * currentState all work on etbCounter, and code reads connectedInterface.
 */
package com.starmicronics.stario10.internal

import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarPrinterStatusDetail

internal class PrinterStatus: StarPrinterStatusDetail {
    var version: Int? = null
    override var detectedPaperWidth: Int? = null
    var connectedInterface: Int? = null
    override var paperPresent: Boolean? = null
    override var cleaningNotification: Boolean? = null
    override var partsReplacementNotification: Boolean? = null
    override var printHeadThermistorError: Boolean? = null
    override var printHeadOverTemperature: Boolean? = null
    var boardThermistorError: Boolean? = null
    var boardOverTemperature: Boolean? = null
    override var cutterError: Boolean? = null
    override var paperJamError: Boolean? = null
    override var rollPositionError: Boolean? = null
    override var paperSeparatorError: Boolean? = null
    override var printUnitOpen: Boolean? = null
    override var receiveBufferOverflow: Boolean? = null
    override var voltageError: Boolean? = null
    override var drawer1OpenCloseSignal: Boolean? = null
    override var drawer2OpenCloseSignal: Boolean? = null
    override var drawer1OpenedMethod: DrawerOpenedMethod? = null
    override var drawer2OpenedMethod: DrawerOpenedMethod? = null
    override var drawerOpenError: Boolean? = null
    override var externalDevice1Connected: Boolean? = null
    override var externalDevice2Connected: Boolean? = null
    override var unrecoverableError: Boolean? = null
    var eepromAccessError: Boolean? = null
    var flashAccessError: Boolean? = null
    var sramAccessError: Boolean? = null
    var sensorAdjustmentError: Boolean? = null
    /**
     * etbCounter is the single backing store for the sequenceNumber delegate, printCode and
     * currentState. A value written through sequenceNumber therefore changes what the other two
     * return.
     */
    var etbCounter: Int? = null

    /**
     * Bytes 0 and 1 of an ESC/POS status share a layout; byte 1 fills these and offline.
     */
    var hasError: Boolean? = null
    var coverOpen: Boolean? = null
    var drawerOpenCloseSignal: Boolean? = null
    var offline: Boolean? = null

    /**
     * The sequence number read beside an ESC/POS status is the ETB counter.
     */
    var sequenceNumber: Int? by this::etbCounter

    /**
     * The ETB counter: 0 once the reset command is taken, 1 once the job's ETB is counted.
     */
    fun printCode(): Int? = etbCounter

    /**
     * Returns exactly what printCode returns, since both read etbCounter directly.
     */
    fun currentState(): Int? = etbCounter

    /**
     * Read-only; it mirrors connectedInterface rather than etbCounter and stays null until
     * connectedInterface is set.
     */
    val code: Int?
        get() = connectedInterface
}
