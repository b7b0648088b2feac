/*
 * Encodes spool-job commands that share the header ESC GS 41 32, followed by a length field and an
 * area byte. The area byte is 48 in buildSpoolJob, 49 in buildJobQuery and 50 in buildPageSize.
 * The companion methods are shortcuts to the Encoder builders, and every two-byte value is written
 * low byte first.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.internal.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.internal.util.ControlChar
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class SpoolJobCommands {
    companion object {
        fun createJobStatusCommand(jobId: Int): List<Byte> = Encoder.buildJobQuery(jobId)

        fun createJobListCommand(size: Int): List<Byte> = Encoder.buildPageSize(size)
    }

    class Encoder {
        companion object {
            /**
             * After the length field come area 48, a retry flag of 1 or 0, the timeout low then
             * high, a two-byte JSON length, the JSON and then data; for example, timeout 300
             * becomes 44, 1.
             */
            fun buildSpoolJob(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobAdditionalInfo): List<Byte> {
                var result = mutableListOf<Byte>()
                val header = byteArrayOf(ControlChar.ESC.code, ControlChar.GS.code, 41, 32).toList()

                val areaCode = byteArrayOf(48).toList()

                val retryEnabled = when (starSpoolJobSettings.isRetryEnabled) {
                    true -> byteArrayOf(1).toList()
                    else -> byteArrayOf(0).toList()
                }

                val lowByte = starSpoolJobSettings.timeout % 256
                val highByte = starSpoolJobSettings.timeout / 256
                val timeout = byteArrayOf(lowByte.toByte(), highByte.toByte()).toList()

                // The note comes from the settings, while the other four fields come from the
                // passed additionalInfo.
                val additionalInfoJson = SpoolJobAdditionalInfo(note = starSpoolJobSettings.note,
                                                                appInfo = additionalInfo.appInfo,
                                                                hostModel = additionalInfo.hostModel,
                                                                hostOS = additionalInfo.hostOS,
                                                                hostIP = additionalInfo.hostIP).toJson()
                val additionalInfoBytes = additionalInfoJson.toByteArray(charset = Charsets.UTF_8)
                val additionalInfoByteCount = additionalInfoBytes.size
                val additionalInfoByteCountHex = listOf((additionalInfoByteCount % 256).toByte(), (additionalInfoByteCount / 256).toByte())
                // From here on, additionalInfo names this length-prefixed block, shadowing the
                // parameter.
                val additionalInfo = additionalInfoByteCountHex + additionalInfoBytes.toList()

                // The length field covers everything after itself, so the header and the length
                // bytes are not counted.
                val totalSize = areaCode.size + retryEnabled.size + timeout.size + additionalInfo.size + data.size
                val totalSizeBytes = ObjectDumper.intToBytes(totalSize)

                result.addAll(header + totalSizeBytes + areaCode + retryEnabled + timeout + additionalInfo + data)
                return result
            }

            fun buildPageSize(size: Int): List<Byte> {
                var result = mutableListOf<Byte>()
                val header = byteArrayOf(ControlChar.ESC.code, ControlChar.GS.code, 41, 32).toList()
                // The length is fixed at 3: the area byte plus the two-byte size.
                val totalSizeBytes = ObjectDumper.intToBytes(3)
                val areaCode = byteArrayOf(50).toList()
                // Sizes above 2000 are capped, so 5000 is sent as 2000, which is low 208, high 7.
                val checkSize = if (size > 2000) 2000 else size
                val lowByte = checkSize % 256
                val highByte = checkSize / 256
                val body = byteArrayOf(lowByte.toByte(), highByte.toByte()).toList()
                result.addAll(header + totalSizeBytes + areaCode + body)
                return result
            }

            fun buildJobQuery(jobId: Int): List<Byte> {
                var result = mutableListOf<Byte>()
                val header = byteArrayOf(ControlChar.ESC.code, ControlChar.GS.code, 41, 32).toList()

                // This uses the same fixed length of 3 as buildPageSize: the area byte and the
                // two-byte job id.
                val totalSizeBytes = ObjectDumper.intToBytes(3)

                val areaCode = byteArrayOf(49).toList()

                // Job id 258 becomes low 2, high 1.
                val lowByte = jobId % 256
                val highByte = jobId / 256
                val body = byteArrayOf(lowByte.toByte(), highByte.toByte()).toList()

                result.addAll(header + totalSizeBytes + areaCode + body)
                return result
            }
        }
    }
}
