package com.starmicronics.stario10

enum class StarIO10ErrorCode(val value: Int) {
    /**
     * None
     */
    None(0),
    /**
     * This printer has error
     */
    DeviceHasError(1000),
    /**
     * This printer can not make continuous printing according to paper holding. Please take your printed paper after last printing.
     */
    PrinterHoldingPaper(1001),
    /**
     * Communication failed with timeout error occurred during print.
     */
    PrintingTimeout(1002),
    /**
     * Bluetooth is not available on this device. Make sure setup to enable it.
     */
    BluetoothUnavailable(2000),
    /**
     * Network is not available on this device. Make sure setup to enable it.
     */
    NetworkUnavailable(2001),
    /**
     * USB is not available on this device. Make sure setup to enable it.
     */
    UsbUnavailable(2002),
    /**
     * Spooler is disabled on this printer.
     */
    SpoolerIsDisabled(3000),
    /**
     * Spooler does not have enough size to add file(s)/folder(s) to the specified directory or Receipt Database Partition.
     */
    SpoolerBufferIsNotEnough(3001),
    /**
     * Spooler Job ID not exists on this printer. The ID has not been registered in this printer Spool.
     */
    SpoolerJobIdNotExists(3002),
    /**
     * Invalid password to lock the specified item.
     */
    InvalidPassword(4000),
    /**
     * Firmware version is updated to lock/unlock then you must change password on this item.
     */
    NeedToChangePassword(4001),
    /**
     * An error occurred during JSON file parsing to create StarJobManager instance.
     */
    JsonFormatError(5000),
    /**
     * An error occurred during STCP file parsing to create/access StarConfiguration instance.
     */
    StarConfigurationFormatError(6000),
    /**
     * A parameter does not exist in the specified collection, or is incorrect in type.
     */
    StarConfigurationParameterError(6001),
    /**
     * A parameter in STCP configuration is specified incorrectly.
     */
    StarConfigurationSpecifiedFileError(6002),
    /**
     * An error occurred during template file parsing to print.
     */
    InvalidTemplate(7000),
    /**
     * SDK could not connect to the specified Receipt Page Creation Server url. The reason is unknown.
     */
    CouldNotConnectToServer(8000),
    /**
     * The specified Receipt Page Creation Server url is invalid.
     */
    ServerUrlError(8001),
    /**
     * Detected a value which should not be null or empty in the specified Receipt Page Creation Server request parameter.
     */
    ServerRequestParameterError(8002),
    /**
     * Server returned authentication error. Your API Key or APPID might be invalid.
     */
    ServerAuthenticationError(8003);

    companion object {
        fun getStarIO10ErrorCode(errorCode: Int): StarIO10ErrorCode {
            // A code value that matches no entry maps to None instead of throwing, so unknown
            // codes cannot be told apart from a real None.
            return StarIO10ErrorCode.values().firstOrNull { x -> x.value == errorCode } ?: None
        }
    }
}
