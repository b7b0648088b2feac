/*
 * Lists the library's error messages, each keyed by a numeric id that ExceptionThrower uses to
 * look up the text. Ids are grouped by thousands: general errors below 1000, then device and I/O,
 * interface availability, spooler, password, JSON, Star Configuration, template printing and
 * server errors. Several members return the same text under other names. The companion also builds
 * an unexpected-state message from the current stack.
 */
package com.starmicronics.stario10.internal

import com.starmicronics.stario10.internal.util.StackTraceHelper

/**
 * The getter is renamed to errorMessageText because its default JVM name getErrorMessage would
 * clash with the explicit getErrorMessage() function below.
 */
internal enum class StarIO10ErrorMessage(val errorId: Int, @get:JvmName("errorMessageText") val errorMessage: String) {
    /**
     * UnknownError is the fallback for every lookup of an id not listed here.
     */
    UnknownError(0, "Unknown error."),
    LoadLibraryFailed(1, "Load library failed."),
    NotSupportedModel(2, "Not supported model."),
    InvalidIdentifier(3, "Invalid identifier."),
    AlreadyStarted(4, "Already started."),
    SpecifiedArgumentValueIsOutOfSpecification(5, "Specified argument value is out of specification."),

    DeviceHasError(1000, "Device has error."),
    PrinterIsHoldingPaper(1001, "Printer is holding paper."),
    PrintTimedOut(1002, "Print timed out."),
    DeviceNotFound(1003, "Device not found."),
    DeviceNotFoundCallClose(1004, "Device not found. Connect the USB cable or turn on the device (if the StarPrinter instance has been opened, call the closeAsync method first), and try again."),
    AlreadyOpened(1005, "Already Opened."),
    OpenFailed(1006, "Open failed."),
    TheDeviceIsInUseByAnotherProcess(1007, "The device is in use by another process."),
    TheDeviceIsInUseByAnotherHost(1008, "The device is in use by another host."),
    BadResponseFromDevice(1009, "Bad response from device."),
    RequestTimedOut(1010, "Request timed out."),
    NotOpened(1011, "Not opened."),
    InitializeFailed(1012, "Initialize failed."),
    WriteFailed(1013, "Write failed."),
    ReadFailed(1014, "Read failed."),
    CloseFailed(1015, "Close failed."),
    DeviceIoControlFailed(1016, "Device IO Control failed."),

    BluetoothUnavailable(2000, "Bluetooth unavailable."),
    NetworkUnavailable(2001, "Network unavailable."),
    UsbUnavailable(2002, "USB unavailable."),
    InterfaceIsNotSpecified(2003, "Interface is not specified."),
    NotSupportedInterface(2004, "Not supported interface."),

    SpoolerIsDisabled(3000, "Spooler is disabled."),
    SpoolerBufferIsNotEnough(3001, "Spooler buffer is not enough."),
    JobIdNotExist(3002, "Specified JobID does not exist."),

    InvalidPassword(4000, "Invalid password."),
    NeedToChangePassword(4001, "Need to change password."),

    JsonFormatError(5000, "JSON format error."),

    StarConfigFormatError(6000, "Star Configuration format error."),
    StarConfigParameterError(6001, "Star Configuration parameter error."),
    StarConfigSpecifiedFileError(6002, "Star Configuration specified file error."),

    TemplatePrintInvalidJsonFormat(7000, "Field data is Invalid JSON format."),
    TemplatePrintInvalidNumberFormatSpecifier(7001, "Number format specifier is out of specification."),
    TemplatePrintDifferentArrayReplacingSpecifier(7002, "There are replacing specifiers that indicate different array field data."),
    TemplatePrintNonAsciiReplacingSpecifier(7003, "Replacing specifier contains Non-ASCII character."),

    CouldNotConnectToServer(8000, "Could not connect to the Star Micronics cloud server."),
    ServerUrlError(8001, "The requested url may be incorrect."),
    ServerRequestParameterError(8002, "The requested parameters may be incorrect."),
    ServerAuthenticationError(8003, "Server authentication error.");

    /**
     * Same as errorMessage.
     */
    val text: String
        get() = errorMessage

    /**
     * Same as errorMessage.
     */
    val message: String
        get() = errorMessage

    /**
     * Same as errorMessage.
     */
    fun getErrorMessage(): String = errorMessage

    companion object {
        /**
         * Scans values() for the first matching id. getMessageById(1007) gives "The device is in
         * use by another process.", while 9999 or a negative id gives "Unknown error.".
         */
        fun getMessageById(id: Int): String {
            return values().firstOrNull { it.errorId == id }?.errorMessage ?: UnknownError.errorMessage
        }

        fun getUnexpectedStateMessage(): String {
            val stackTrace = StackTraceHelper.findElement(StarIO10ErrorMessage::class.java.name)

            return "Unexpected state at line ${stackTrace?.lineNumber ?: 0} of ${stackTrace?.className ?: "Unknown"}#${stackTrace?.methodName ?: "Unknown"}."
        }

        /**
         * Same as getUnexpectedStateMessage().
         */
        val unexpectedStateMessage: String
            /**
             * Renamed on the JVM because the plain getter name would clash with the
             * getUnexpectedStateMessage() function. The value is recomputed on every read, so it
             * reflects the stack at the point of access.
             */
            @JvmName("unexpectedStateMessageValue") get() = getUnexpectedStateMessage()

        /**
         * Same as getUnexpectedStateMessage().
         */
        fun unexpectedStateMessage(): String = getUnexpectedStateMessage()

        /**
         * Same as getUnexpectedStateMessage().
         */
        fun unexpectedState(): String = getUnexpectedStateMessage()

        /**
         * The UnknownError text.
         */
        fun unknownErrorText(): String = UnknownError.errorMessage

        /**
         * The UnknownError text.
         */
        fun unknownErrorMessage(): String = UnknownError.errorMessage
    }
}
