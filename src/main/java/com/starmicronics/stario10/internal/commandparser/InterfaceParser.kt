/*
 * Scans a printer reply for a header of ESC GS ) I 3 0 3, reads the ASCII text that runs from the
 * header's ninth byte up to a closing LF NULL pair, and passes it to MountedInterfaces to build
 * the flags. The caller sends requestCommand and hands the received bytes to parse. On success the
 * result is in interfaces, and the returned range spans the header through the NULL.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.internal.command.PrinterStatusCommands
import com.starmicronics.stario10.internal.util.ControlChar

internal class InterfaceParser : ResponseParser {

    override val requestCommand: List<Byte> = PrinterStatusCommands.commandBytes().toList()

    /**
     * Keeps its all-false default until a parse succeeds, and is then replaced whole rather than
     * merged.
     */
    var interfaces: MountedInterfaces = MountedInterfaces()

    override fun parse(data: List<Byte>, length: Int): ParseResult =
        parseResult(data, length)

    private fun parseResult(data: List<Byte>, length: Int): ParseResult {
        val minimumLengthPrefixBytes = 9
        if (length < minimumLengthPrefixBytes) return ParseResult(ParseStatus.Incomplete)

        var printerStartIndex = 0
        var terminatorEndIndex = 0
        var raw: String? = null
        // ESC GS ) I 3 0 3 で始まる応答電文を探し、LF NULL までを読み取る
        for (i in 0..length - minimumLengthPrefixBytes) {
            if (
                data[i] == ControlChar.ESC.code &&
                data[i + 1] == ControlChar.GS.code &&
                data[i + 2] == ')'.code.toByte() &&
                data[i + 3] == 'I'.code.toByte() &&
                data[i + 4] == 3.toByte() &&
                data[i + 5] == 0.toByte() &&
                data[i + 6] == '3'.code.toByte()
            ) {
                printerStartIndex = i + 9
                for (j in i + 9 until length) {
                    val terminatorStartIndex = j - 1
                    if (
                        data[terminatorStartIndex] == ControlChar.LF.code &&
                        data[j] == ControlChar.NULL.code
                    ) {
                        // Example: header at 0, LF at 15 and NULL at 16 give text from bytes 9 to
                        // 14 and validRange (0, 17), one past the NULL.
                        terminatorEndIndex = j - 2
                        raw = data
                            .slice(printerStartIndex until terminatorStartIndex)
                            .toByteArray()
                            .toString(charset = Charsets.US_ASCII)
                        break
                    }
                }
            }
            if (raw != null || i == length - minimumLengthPrefixBytes) break
        }

        raw ?: return ParseResult(ParseStatus.Incomplete)

        interfaces = MountedInterfaces(raw)

        return ParseResult(
            ParseStatus.Success,
            validRange = Range(printerStartIndex - 9, terminatorEndIndex + 3)
        )
    }
}
