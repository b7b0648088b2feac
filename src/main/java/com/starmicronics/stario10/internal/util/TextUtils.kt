/*
 * Formats text and MAC address strings. Line breaks are replaced by a single value, and MAC
 * addresses are either stripped of separators or regrouped with colons.
 */
package com.starmicronics.stario10.internal.util

internal class TextUtils {
    companion object {
        fun replaceLineBreaks(
            input: String,
            newValue: String,
        ): String {
            // Order matters: "\r\n" is replaced before "\n" and "\r", so "a\r\nb" with "|" becomes
            // "a|b", one value for one CRLF break.
            val lineBreaks = arrayOf("\r\n", "\n", "\r")
            return lineBreaks.fold(input) { acc, lineBreak -> acc.replace(lineBreak, newValue) }
        }

        /**
         * Null gives an empty string, and a value MacAddressValidator rejects is returned
         * unchanged. An accepted value loses every ':' and '-' and is uppercased.
         */
        fun normalizeMacAddress(macAddress: String?): String {
            return macAddress?.let { address ->
                if (MacAddressValidator.isValid(address)) {
                    address.replace(":", "").replace("-", "").uppercase()
                } else {
                    address
                }
            } ?: ""
        }

        fun formatMacAddress(macAddress: String): String {
            return buildString {
                macAddress.forEachIndexed { index, character ->
                    if (index % 2 == 0 && index != 0) {
                        append(":")
                    }
                    append(character)
                }
            }
        }
    }
}
