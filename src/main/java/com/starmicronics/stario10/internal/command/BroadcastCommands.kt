/*
 * Builds the broadcast request frame as a byte list for a chosen protocol version. The frame is a
 * nine-byte tag, then seven NUL bytes, then an eight-byte field holding the request prefix and
 * version text padded with NUL, then four fixed command bytes. broadcastCommand is only an alias
 * for buildRequest.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlChar

internal class BroadcastCommands {
    enum class ProtocolVersion(val value: String) {
        V1_0_0("1.0.0"),
        V4_0_0("4.0.0")
    }

    companion object BroadcastRequestBuilder {
        const val BROADCAST_TAG = "STR_BCAST"
        const val RESPONSE_PREFIX = "RS"
        private const val REQUEST_PREFIX = "RQ"

        fun buildRequest(version: ProtocolVersion): List<Byte> {
            val request = mutableListOf<Byte>()

            // Header, "STR_BCAST"
            val headerByteArray = BroadcastCommands.BROADCAST_TAG.toByteArray(Charsets.UTF_8)

            headerByteArray?.let {
                request.addAll(it.toList())
            }

            // "NUL" Fill, 7 bytes
            for (i in 0..6) {
                request.add(ControlChar.NULL.value)
            }

            // "RQ" Prefix, rest of 8 bytes
            var versionHeader = BroadcastCommands.REQUEST_PREFIX + version.value
            val versionHeaderByteList =
                versionHeader.toByteArray(Charsets.UTF_8).toList()

            request.addAll(versionHeaderByteList)

            // "NUL" Fill, (8 minus header length) bytes
            val remaining = 8 - versionHeader.length
            for (i in 0..< remaining) {
                request.add(ControlChar.NULL.value)
            }

            // Command Fill, 4 bytes
            val printerInfoCommand: List<Byte> = listOf(
                0x00,
                0x1C,
                0x64,
                0x31
            )

            request.addAll(printerInfoCommand)

            return request
        }

        fun broadcastCommand(version: ProtocolVersion): List<Byte> = buildRequest(version)
    }
}
