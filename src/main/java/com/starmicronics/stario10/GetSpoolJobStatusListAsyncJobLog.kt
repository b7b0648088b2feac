/*
 * Captures a job id and turns it into log text only when this supplier is invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

internal class GetSpoolJobStatusListAsyncJobLog(
    private val jobId: Int
) : () -> String {
    override fun invoke(): String = LogHelper.formatter.message(jobId)
}
