package com.starmicronics.stario10

/**
 * Interface through which the printer received a spooled print job.
 */
enum class SpoolJobReceivedInterface {
    /**
     * Unknown is declared last here, unlike SpoolJobState, where it has ordinal 0.
     */
    UsbPrinterClass,
    UsbAOA,
    UsbiAP,
    Bluetooth,
    Lan,
    CloudPRNT,
    WebPRNT,
    SMCS,
    Unknown
}
