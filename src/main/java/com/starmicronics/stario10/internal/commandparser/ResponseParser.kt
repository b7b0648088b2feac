package com.starmicronics.stario10.internal.commandparser

internal interface ResponseParser {
    /**
     * Bytes left over after a parse, kept for the next call.
     */
    val leftover: List<Byte>

    val commands: List<Byte>
        get() = leftover

    fun parse(data: List<Byte>, length: Int): ParseResult
}
