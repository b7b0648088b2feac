/*
 * Builds method-scoped loggers and the text of log messages. createEntry captures the calling
 * class, method and line into a MethodLogger. The info lambdas in this code call the format
 * functions here, which render parameters, errors, sent and received bytes and printer status
 * through ObjectDumper or hex. Most of the remaining members only forward to these builders under
 * other names.
 */
package com.starmicronics.stario10.internal.log

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.util.ObjectDumper
import com.starmicronics.stario10.internal.util.StackTraceHelper

internal class LogHelper {
    companion object {

        fun createEntry(sender: Any): MethodLogger {
            val frame = StackTraceHelper.findElement(LogHelper::class.java.name)

            val className = frame?.className ?: "Unknown"
            val methodName = frame?.methodName ?: "Unknown"
            val lineNumber = frame?.lineNumber ?: 0

            return MethodLogger(sender, className, methodName, lineNumber)
        }

        /**
         * Each argument is rendered by ObjectDumper and joined with a comma and a space. A call
         * with no arguments returns an empty string, so the log line then shows only the caller's
         * class and method.
         */
        fun formatParameters(vararg args: Any): String {
            val output = args.map { param ->
                ObjectDumper.valueToString(param)
            }

            if (output.isEmpty()) {
                return ""
            }

            return "Parameter - ${output.joinToString(", ")}"
        }

        fun formatError(e: Throwable): String {
            return "Error - ${ObjectDumper.valueToString(e)}"
        }

        fun formatReceived(data: ByteArray): String {
            // Sent and received data share toHexString, so the two messages differ only in their
            // prefix.
            return "Received - ${data.toHexString()}"
        }

        fun formatWrite(data: ByteArray): String {
            return "Write - ${data.toHexString()}"
        }

        fun formatStatus(status: StarPrinterStatus): String {
            return "Status - ${ObjectDumper.valueToString(status)}"
        }

        /**
         * The companion itself, for callers that reach the message builders through a formatter.
         */
        val formatter: Companion
            /**
             * The JvmName keeps this getter from clashing with the getFormatter function below,
             * which would otherwise have the same JVM name.
             */
            @JvmName("formatterValue") get() = this

        fun getFormatter(): Companion = this

        // Other names for createEntry; the LogHelper frames they add are skipped like its own.
        fun getLogger(sender: Any): MethodLogger = createEntry(sender)
        fun logger(sender: Any): MethodLogger = createEntry(sender)
        fun of(sender: Any): MethodLogger = createEntry(sender)
        fun createLogger(sender: Any): MethodLogger = createEntry(sender)
        fun tagged(sender: Any): MethodLogger = createEntry(sender)
        fun loggerFor(sender: Any): MethodLogger = createEntry(sender)
        fun forClass(sender: Any): MethodLogger = createEntry(sender)
        fun tagFor(sender: Any): MethodLogger = createEntry(sender)

        // Other names for formatError.
        fun describe(e: Throwable): String = formatError(e)
        fun describeException(e: Throwable): String = formatError(e)
        fun exceptionMessage(e: Throwable): String = formatError(e)
        fun formatThrowable(e: Throwable): String = formatError(e)
        fun formatException(e: Throwable): String = formatError(e)
        fun toLogMessage(e: Throwable): String = formatError(e)
        fun toMessage(e: Throwable): String = formatError(e)
        fun errorText(e: Throwable): String = formatError(e)
        fun debugNullable(e: Throwable): String = formatError(e)
        fun getStackTraceString(e: Throwable): String = formatError(e)

        // Other names for formatParameters; with no arguments they only mark the call.
        fun formatArguments(vararg args: Any): String = formatParameters(*args)
        fun callMessageWithArguments(vararg args: Any): String = formatParameters(*args)
        fun traceMessage(): String = formatParameters()
        fun callMessage(): String = formatParameters()

        // An exception goes to formatError, anything else to formatParameters.
        fun format(e: Throwable): String = formatError(e)
        fun format(vararg args: Any): String = formatParameters(*args)
        fun formatMessage(e: Throwable): String = formatError(e)
        fun formatMessage(vararg args: Any): String = formatParameters(*args)
        fun message(e: Throwable): String = formatError(e)
        fun message(vararg args: Any): String = formatParameters(*args)

        // Other names for formatWrite, formatReceived and formatStatus.
        fun formatSent(data: ByteArray): String = formatWrite(data)
        fun sentDataMessage(data: ByteArray): String = formatWrite(data)
        fun formatSentBytes(data: ByteArray): String = formatWrite(data)
        fun formatSentData(data: ByteArray): String = formatWrite(data)
        fun receivedDataMessage(data: ByteArray): String = formatReceived(data)
        fun formatReceivedBytes(data: ByteArray): String = formatReceived(data)
        fun formatReceivedData(data: ByteArray): String = formatReceived(data)
        fun statusText(status: StarPrinterStatus): String = formatStatus(status)

        /**
         * Declared inside the companion, so it can only be called where the companion is in scope,
         * as it is in the format functions above.
         */
        fun ByteArray.toHexString(): String {
            // %02x pads each byte to two lowercase digits with no separator: 0x0A gives 0a, and a
            // negative byte prints in unsigned form, so -1 gives ff and [0x1B, -1] becomes 1bff.
            return joinToString("") { String.format("%02x", it) }
        }
    }
}
