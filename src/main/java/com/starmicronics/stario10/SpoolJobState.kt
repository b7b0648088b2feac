package com.starmicronics.stario10

/**
 * State of a spooled print job, as reported by the printer.
 */
enum class SpoolJobState {
    /**
     * Unknown comes first, so it has ordinal 0 among the job states.
     */
    Unknown,
    Accepted,
    PrintFailedByTimeoutBeforePrinting,
    Printing,
    WaitingPaperTaken,
    WaitingPrinterReady,
    PrintSucceeded,
    PrintFailedByPrinterError,
    PrintFailedByTimeout,
    PrintFailedByPowerOff
}
