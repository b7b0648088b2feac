package com.starmicronics.stario10.internal.log

/**
 * Severity of a log line.
 */
internal enum class LogLevel {
    /**
     * The levels are declared from least to most severe, so ordinal order ranks severity.
     */
    Debug,
    Info,
    Warning,
    Error
}
