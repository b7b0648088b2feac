/*
 * Frames a named file for sending as one byte array. The array holds a four-byte header, a
 * function code, the file name's length and bytes, then the content length and bytes. build in the
 * outer companion only forwards to buildFileCommand.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class FileCommands {
    companion object {
        fun build(fileName: String, fileByteArray: ByteArray): ByteArray =
            FileCommandBuilder.buildFileCommand(fileName, fileByteArray)
    }

    class FileCommandBuilder {
        companion object {
            fun buildFileCommand(fileName: String, fileByteArray: ByteArray): ByteArray {
                // Specify download function
                val functionCode: Byte = "49".toByte()

                // Find file name size
                val fileNameByteArray = fileName.toByteArray()
                // Lengths are written low byte first. toByte keeps only the low 8 bits, so size /
                // 256 yields bits 8 to 15 and only 16 bits of the name length survive. The name is
                // measured in UTF-8 bytes, the default charset of toByteArray.
                val fileNameSizeByteArray = byteArrayOf(
                    fileNameByteArray.size.toByte(),
                    (fileNameByteArray.size / 256).toByte()
                )

                // Find file content size
                val fileContentSizeByteArray = byteArrayOf(
                    fileByteArray.size.toByte(),                 // Set # of bytes 1-255
                    (fileByteArray.size / 256).toByte(),         // Set # of bytes 256-65535
                    (fileByteArray.size / 65536).toByte(),       // Set # of bytes 65536 to 16,777,215
                    (fileByteArray.size / 16777216).toByte()     // Set # of bytes 16777216 to 4,294,967,295
                )

                // Build command
                val inputByteArray = byteArrayOf(
                    // Header
                    ControlChar.ESC.value,
                    ControlChar.GS.value,
                    ']'.code.toByte(),
                    'F'.code.toByte(),

                    // Download
                    functionCode,

                    // File name size
                ) + fileNameSizeByteArray +

                    // File name content
                    fileNameByteArray + fileContentSizeByteArray + fileByteArray

                // For example, a 5-byte name and 300 bytes of content give the name size 05 00 and
                // the content size 2C 01 00 00, in 11 + 5 + 300 = 316 bytes in all.
                return inputByteArray
            }
        }
    }
}
