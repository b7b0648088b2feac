package com.starmicronics.stario10.internal.commandparser

/**
 * Success: a whole reply was parsed. Failure: the bytes cannot be this reply. Ongoing (also read as
 * Incomplete): more bytes are needed.
 */
internal enum class ParseStatus {
    Success,
    Failure,
    Ongoing;

    companion object {
        /**
         * Incomplete is the same object as Ongoing, so == and when treat them alike.
         */
        val Incomplete = Ongoing
    }
}
