/*
 * Holds an argument exception and formats it into a log message only when invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

internal class GetStoredConnectionIdentifierErrorLog(private val e: StarIO10ArgumentException) : () -> String {
    override fun invoke(): String {
        return LogHelper.formatter.message(e)
    }
}
