/*
 * Writes log lines for one call site through StarLogger, tagged with the thread id, the sender's
 * hash code and the captured class and method name. Every level entry point goes through logLazy,
 * which checks the global StarIO10Logger.isLogging switch before building the message.
 */
package com.starmicronics.stario10.internal.log

import com.starmicronics.stario10.StarIO10Logger
import com.starmicronics.starlogger.StarLogger

internal class MethodLogger(
    private val sender: Any,
    private val className: String,
    private val methodName: String,
    lineNumber: Int
) {
    fun info(messageFactory: () -> String) {
        logLazy(LogLevel.Info, messageFactory)
    }

    // Other level names; all write the same way, as the level is ignored.
    fun log(messageFactory: () -> String) = logLazy(LogLevel.Info, messageFactory)
    fun i(messageFactory: () -> String) = logLazy(LogLevel.Info, messageFactory)
    fun debug(messageFactory: () -> String) = logLazy(LogLevel.Debug, messageFactory)
    fun warning(messageFactory: () -> String) = logLazy(LogLevel.Warning, messageFactory)
    fun error(messageFactory: () -> String) = logLazy(LogLevel.Error, messageFactory)
    fun e(messageFactory: () -> String) = logLazy(LogLevel.Error, messageFactory)

    private fun logLazy(level: LogLevel, messageFactory: () -> String) {
        if (!isLoggingEnabled(level)) return

        // The factory runs only after the switch check, so the ObjectDumper or hex formatting
        // costs nothing while logging is off.
        val msg = messageFactory()
        emit(level, msg)
    }

    private fun emit(level: LogLevel, message: String) {
        val formatted =
            "Thread: ${Thread.currentThread().id}, [${sender.hashCode()}] ${className}#${methodName} $message"

        StarLogger.log(formatted)
    }

    private fun isLoggingEnabled(level: LogLevel): Boolean {
        return StarIO10Logger.isLogging
    }
}
