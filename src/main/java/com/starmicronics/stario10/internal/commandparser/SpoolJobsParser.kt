/*
 * Requests a list of up to the given number of spooled jobs and decodes the printer's reply into
 * StarSpoolJobStatus entries. The reply uses the same ESC GS 29 20 frame as single-job status,
 * with payload byte 0 set to 0x32, a two-byte job count, a result byte and then one
 * variable-length record per job. Each record is decoded and appended to jobStatuses in order.
 * jobsListed tells whether the printer reported success for the listing.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.command.SpoolJobCommands
import com.starmicronics.stario10.internal.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.internal.spooler.SpoolJobMappers
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class SpoolJobsParser(size: Int): ResponseParser {

    override var requestCommand: List<Byte> = SpoolJobCommands.createJobListCommand(size)

    /**
     * Only appended to; parse does not clear it, so entries added before a later Failure remain.
     */
    val jobStatuses = mutableListOf<StarSpoolJobStatus>()

    var jobsListed = false
        private set
    val isJobsListed: Boolean
        get() = jobsListed
    /**
     * Count read from the latest listing payload; used only inside parse.
     */
    private var jobCount = 0
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 8) {
            return ParseResult(ParseStatus.Incomplete)
        }

        for (i in 0..length - 4) {
            if (
                data[i] != ControlChar.ESC.value ||
                data[i + 1] != ControlChar.GS.value ||
                data[i + 2] != 0x29.toByte() ||
                data[i + 3] != 0x20.toByte()
            ) continue

            // Header and 4-byte payload length must be present
            if (length < i + 8) {
                return ParseResult(ParseStatus.Incomplete)
            }

            // Payload length parsing
            val payloadLength = ObjectDumper.bytesToInt(data.subList(i + 4, i + 8))
            if (payloadLength < 4) {
                return ParseResult(ParseStatus.Failure)
            }

            // Entire payload must be present
            if (length - i - 8 < payloadLength) {
                return ParseResult(ParseStatus.Incomplete)
            }

            val payload = data.subList(i + 8, payloadLength + i + 8)

            // Payload byte[0] must be 0x32
            if (payload[0] != 0x32.toByte()) {
                // Invalid data received
                return ParseResult(ParseStatus.Failure)
            }

            // Job count is little-endian in payload[1..2]
            jobCount = (payload[1].toInt() and 0xFF) +
                (payload[2].toInt() and 0xFF) * 256

            // Result 0 lists jobs; any other result ends parsing with Success but with jobsListed
            // false and no entries added.
            when (payload[3]) {
                0x00.toByte() -> {
                    jobsListed = true
                    if (jobCount == 0) {
                        return ParseResult(ParseStatus.Success)
                    }
                }

                else -> {
                    jobsListed = false
                    return ParseResult(ParseStatus.Success)
                }
            }

            // Records start after the four bytes of reply type, count and result.
            var payloadIndex = 4

            for (jobIndex in 0 until jobCount) {
                // Each record has a 13-byte fixed header: 0–1 job id, 2 state, 3–6 elapsed time, 7
                // interface, 8 retry flag, 9–10 timeout, 11–12 info length; a truncated record
                // fails the whole parse.
                if (payload.size - payloadIndex < 13) {
                    return ParseResult(ParseStatus.Failure)
                }

                val jobStatus = StarSpoolJobStatus()

                jobStatus.jobId =
                    (payload[payloadIndex].toInt() and 0xFF) +
                    (payload[payloadIndex + 1].toInt() and 0xFF) * 256
                jobStatus.jobState = SpoolJobMappers.toJobState(payload[payloadIndex + 2])
                jobStatus.elapsedTime = ObjectDumper.bytesToInt(
                    payload.subList(payloadIndex + 3, payloadIndex + 7)
                )

                jobStatus.jobReceivedInterface = SpoolJobMappers.toReceivedInterface(
                    payload[payloadIndex + 7]
                )

                val retryEnabled = payload[payloadIndex + 8] == 1.toByte()

                val timeout = (payload[payloadIndex + 9].toInt() and 0xFF) +
                    (payload[payloadIndex + 10].toInt() and 0xFF) * 256

                val additionalInfoLength = (payload[payloadIndex + 11].toInt() and 0xFF) +
                    (payload[payloadIndex + 12].toInt() and 0xFF) * 256

                // The JSON info must also fit inside the payload, or the whole parse fails.
                if (payload.size - payloadIndex - 13 < additionalInfoLength) {
                    return ParseResult(ParseStatus.Failure)
                }

                val jsonString = String(
                    payload.subList(payloadIndex + 13, payloadIndex + 13 + additionalInfoLength).toByteArray(),
                    Charsets.UTF_8
                )

                val mappedResult = SpoolJobAdditionalInfo.fromJson(jsonString)

                jobStatus.jobSettings = StarSpoolJobSettings(
                    retryEnabled,
                    timeout,
                    mappedResult.note
                )

                jobStatus.appInfo = mappedResult.appInfo
                jobStatus.hostModel = mappedResult.hostModel
                jobStatus.hostOS = mappedResult.hostOS
                jobStatus.hostIpAddress = mappedResult.hostIP

                // Add job status entry to the jobs array
                jobStatuses.add(jobStatus)

                // Advances past the header and the JSON; e.g. two records with info lengths 10 and
                // 0 move the index 4 → 27 → 40.
                payloadIndex += additionalInfoLength + 13
            }

            // Unlike SpoolJobParser, this Success carries no byte range.
            return ParseResult(ParseStatus.Success)
        }

        return ParseResult(ParseStatus.Incomplete)
    }
}
