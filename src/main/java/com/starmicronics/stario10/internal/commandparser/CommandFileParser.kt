/*
 * Keeps the bytes FileCommands.build makes for a file, and reads a twelve-byte reply frame, found
 * by its fixed five-byte header, to set isEnabled from the frame's last byte. Short data, or data
 * with no header, gives Incomplete, so the caller can read more and parse again.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.command.FileCommands
import com.starmicronics.stario10.internal.util.ControlChar

internal class CommandFileParser(fileName: String, fileByteArray: ByteArray) {
    public var fileBytes: ByteArray = FileCommands.build(fileName, fileByteArray)
    public var isEnabled: Boolean = true
        private set

    public fun parse(data: List<Byte>, length: Int): ParseResult {
        var i = 0

        // A frame is twelve bytes, so a shorter reply cannot hold one yet.
        if (length < 0x0C) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Only start indices with room for a whole frame are tried: with length 14, i runs 0, 1,
        // 2.
        while (i + 0x0C - 1 < length) {
            val command = data.subList(i, i + 5)

            // check the header
            if (command[0] != ControlChar.ESC.value ||
                command[1] != ControlChar.GS.value ||
                command[2] != 0x5D.toByte() ||
                command[3] != 70.toByte() ||
                command[4] != 49.toByte()
            ) {
                i++
                continue
            }

            if (length - 1 < i + 0x0C - 1) {
                break
            }

            // This is the frame's last byte, i + 11; a header at index 3 puts it at data[14].
            when (data[1 + i + 10]) {
                0.toByte() -> {
                    isEnabled = false
                    return ParseResult(ParseStatus.Success)
                }

                1.toByte() -> {
                    isEnabled = true
                    return ParseResult(ParseStatus.Success)
                }

                else -> {
                    return ParseResult(ParseStatus.Failure)
                }
            }
        }

        return ParseResult(ParseStatus.Incomplete)
    }
}
