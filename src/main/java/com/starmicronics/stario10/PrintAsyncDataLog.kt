/*
 * Captures a data string and formats it into log text only when invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

internal class PrintAsyncDataLog(private val data: String) : () -> String {
    override fun invoke(): String = LogHelper.formatter.message(data)
}
