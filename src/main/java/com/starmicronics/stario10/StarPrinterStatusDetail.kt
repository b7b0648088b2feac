/*
 * Read-only view of detailed printer status. Every member is nullable, so callers must handle null
 * for each item. The values come from the PrinterStatus held inside StarPrinterStatus.
 */
package com.starmicronics.stario10

interface StarPrinterStatusDetail {
    /**
     * detectedPaperWidth is the only integer item, and the two drawer opened methods are the only
     * enum items. All others are Booleans.
     */
    val paperPresent: Boolean?
    val drawer1OpenCloseSignal: Boolean?
    val drawer2OpenCloseSignal: Boolean?
    val printUnitOpen: Boolean?
    val cutterError: Boolean?
    val unrecoverableError: Boolean?
    val externalDevice1Connected: Boolean?
    val externalDevice2Connected: Boolean?
    val paperSeparatorError: Boolean?
    val voltageError: Boolean?
    val drawerOpenError: Boolean?
    val paperJamError: Boolean?
    val partsReplacementNotification: Boolean?
    val printHeadOverTemperature: Boolean?
    val rollPositionError: Boolean?
    val cleaningNotification: Boolean?
    val printHeadThermistorError: Boolean?
    val receiveBufferOverflow: Boolean?
    val detectedPaperWidth: Int?
    val drawer1OpenedMethod: DrawerOpenedMethod?
    val drawer2OpenedMethod: DrawerOpenedMethod?
}
