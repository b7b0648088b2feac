package com.starmicronics.stario10.internal.commandparser

internal interface ResponseParser {
    /**
     * Bytes left over after a parse, kept for the next call.
     */
    val leftover: List<Byte>

    fun parse(data: List<Byte>, length: Int): ParseResult
}
