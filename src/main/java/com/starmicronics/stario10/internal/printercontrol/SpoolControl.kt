/*
 * Declares what a printer control offers for spooled jobs: sending a job, reading one job status
 * or a given number of statuses, sending StarConfig text, getting a configuration-area password
 * and sending raw command bytes. Every operation takes a timeout.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.command.ConfigArea
import com.starmicronics.stario10.internal.spooler.SpoolJobAdditionalInfo

internal interface SpoolControl {
    fun spoolJob(data: List<Byte>, spoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobAdditionalInfo, timeout: Int): Int
    fun sendStarConfig(starConfig: String, timeout: Int): StarConfigurationSetResult
    fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus
    /**
     * The password argument may be null.
     */
    fun getPassword(area: ConfigArea, password: String?, timeout: Int): String
    fun sendCommands(data: List<Byte>, timeout: Int)
    fun getSpoolJobStatuses(size: Int, timeout: Int): List<StarSpoolJobStatus>
}
