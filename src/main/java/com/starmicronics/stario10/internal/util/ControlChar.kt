package com.starmicronics.stario10.internal.util

/**
 * ASCII control bytes used in printer commands and replies.
 */
internal enum class ControlChar(val value: Byte) {
    /**
     * Each value is the ASCII code of the named control character, for example ESC is 0x1B.
     */
    NULL(0x00),
    SOH(0x01),
    ETX(0x03),
    EOT(0x04),
    ACK(0x06),
    LF(0x0A),
    DLE(0x10),
    NAK(0x15),
    ETB(0x17),
    ESC(0x1B),
    FS(0x1C),
    GS(0x1D),
    RS(0x1E);

    /**
     * Same as value.
     */
    val code: Byte
        get() = value

    /**
     * Same as value.
     */
    fun byte(): Byte = value
}
