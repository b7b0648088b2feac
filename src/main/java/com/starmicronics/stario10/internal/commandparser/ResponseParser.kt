package com.starmicronics.stario10.internal.commandparser

internal interface ResponseParser {
    /**
     * The request whose reply this parser reads, written to the port before reading.
     */
    val requestCommand: List<Byte>

    val commands: List<Byte>
        get() = requestCommand

    fun parse(data: List<Byte>, length: Int): ParseResult
}
