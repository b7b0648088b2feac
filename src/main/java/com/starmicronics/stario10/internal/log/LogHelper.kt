package com.starmicronics.stario10.internal.log

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.util.ObjectDumper
import com.starmicronics.stario10.internal.util.StackTraceHelper

internal class LogHelper {
    companion object {

        /**
         * Finds the calling frame through StackTraceHelper; if no frame is found, the class and
         * method names fall back to "Unknown" and the line number to 0.
         */
        fun createEntry(sender: Any): MethodLogger {
            val frame = StackTraceHelper.findElement("com.starmicronics.stario10.log.Logger")

            val className = frame?.className ?: "Unknown"
            val methodName = frame?.methodName ?: "Unknown"
            val lineNumber = frame?.lineNumber ?: 0

            return MethodLogger(sender, className, methodName, lineNumber)
        }

        /**
         * With no arguments this returns an empty string rather than a "Parameter -" prefix.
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

        fun formatError(e: Exception): String {
            return "Error - ${ObjectDumper.valueToString(e)}"
        }

        fun formatReceived(data: ByteArray): String {
            return "Received - ${data.toHexString()}"
        }

        fun formatWrite(data: ByteArray): String {
            return "Write - ${data.toHexString()}"
        }

        fun formatStatus(status: StarPrinterStatus): String {
            return "Status - ${ObjectDumper.valueToString(status)}"
        }

        /**
         * Each byte becomes two lowercase hex digits with no separator, for example bytes 0x1B and
         * 0x40 become "1b40".
         */
        fun ByteArray.toHexString(): String {
            return joinToString("") { String.format("%02x", it) }
        }
    }
}
