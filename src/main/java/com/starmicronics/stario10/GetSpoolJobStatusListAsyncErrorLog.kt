/*
 * Wraps an invalid-operation exception so its log text is formatted only when invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

internal class GetSpoolJobStatusListAsyncErrorLog(
    private val e: StarIO10InvalidOperationException
) : () -> String {
    override fun invoke(): String = LogHelper.formatter.message(e)
}
