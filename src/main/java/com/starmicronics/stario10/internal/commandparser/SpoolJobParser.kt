/*
 * Requests the status of one spooled job by id and decodes the printer's reply into a
 * StarSpoolJobStatus. parse locates the ESC GS 29 20 frame, checks that the length field and the
 * whole payload are present, then branches on the result byte at payload[3]. Only a result of 0
 * builds a status, so getJobStatus succeeds only after such a reply and otherwise logs and throws.
 * responded and jobReceived record which of the three result cases was seen.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.SpoolJobCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.internal.spooler.SpoolJobMappers
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class SpoolJobParser(jobId: Int): ResponseParser {

    override var requestCommand: List<Byte> = SpoolJobCommands.createJobStatusCommand(jobId)

    private var jobStatus: StarSpoolJobStatus? = null
        private set(value) {
            field = value
        }

    fun getJobStatus(): StarSpoolJobStatus {
        return jobStatus ?: run {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage())
            LogHelper.getLogger(this).error { LogHelper.getStackTraceString(exception) }
            throw exception
        }
    }

    var responded = false
        private set
    var jobReceived = false
        private set
    val isJobReceived: Boolean
        get() = jobReceived
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Eight bytes is the frame header plus its length field, the minimum before any payload
        // can be checked.
        if (length < 8) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // The loop reaches length - 4 so a header near the end is still matched and reported as
        // Incomplete rather than skipped.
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
            // At least four bytes are required because payload[0] and payload[3] are read below
            // without further size checks.
            if (payloadLength < 4) {
                return ParseResult(ParseStatus.Failure)
            }

            // Entire payload must be present
            if (length - i - 8 < payloadLength) {
                return ParseResult(ParseStatus.Incomplete)
            }

            val payload = data.subList(i + 8, payloadLength + i + 8)

            // Payload byte[0] must be 0x31
            if (payload[0] == 0x31.toByte()) {
                if (payload[3] == 0x00.toByte()) {
                    // Fixed part of a status payload: bytes 1–2 job id, 4 state, 5–8 elapsed time,
                    // 9 interface, 10 retry flag, 11–12 timeout, 13–14 info length, then the JSON
                    // info from byte 15.
                    if (payload.size < 15) {
                        return ParseResult(ParseStatus.Failure)
                    }
                    // Little-endian 16-bit value; e.g. bytes 0x10 0x00 give 16, so the payload
                    // must then hold at least 31 bytes.
                    val infoLength = (payload[13].toInt() and 0xFF) +
                        (payload[14].toInt() and 0xFF) * 256
                    if (payload.size - 15 < infoLength) {
                        return ParseResult(ParseStatus.Failure)
                    }

                    responded = true
                    jobReceived = true

                    val jobStatus = StarSpoolJobStatus()

                    jobStatus.jobId = (payload[1].toInt() and 0xFF) +
                        (payload[2].toInt() and 0xFF) * 256
                    jobStatus.jobState = SpoolJobMappers.toJobState(payload[4])
                    jobStatus.elapsedTime = ObjectDumper.bytesToInt(payload.subList(5, 9))
                    jobStatus.jobReceivedInterface = SpoolJobMappers.toReceivedInterface(payload[9])

                    val retryEnabled = payload[10] == 1.toByte()

                    val timeout = (payload[11].toInt() and 0xFF) +
                        (payload[12].toInt() and 0xFF) * 256

                    val additionalInfoLength = (payload[13].toInt() and 0xFF) +
                        (payload[14].toInt() and 0xFF) * 256

                    // The additional info is JSON text; the note, app info and host details all
                    // come from it.
                    val jsonString = String(
                        payload.subList(15, additionalInfoLength + 15).toByteArray(),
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

                    this.jobStatus = jobStatus
                } else if (payload[3] == 0x01.toByte()) {
                    responded = true
                    jobReceived = false
                } else {
                    // Any other result counts as no response.
                    responded = false
                    jobReceived = false
                }
            } else {
                return ParseResult(ParseStatus.Failure)
            }

            // The range spans header, length field and payload; e.g. i = 0 with a payload of 20
            // gives Range(0, 28).
            return ParseResult(ParseStatus.Success, Range(i, i + 8 + payloadLength))
        }
        return ParseResult(ParseStatus.Incomplete)
    }
}
