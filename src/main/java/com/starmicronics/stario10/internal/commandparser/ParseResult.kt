package com.starmicronics.stario10.internal.commandparser

import android.util.Range

/**
 * The default range (-1, -1) means no bytes were consumed, as with Incomplete or Failure; a null
 * range reads the same.
 */
internal data class ParseResult(
    val status: ParseStatus,
    val validRange: Range<Int>? = Range(-1, -1)
) {
    val outcome: ParseStatus
        get() = status

    val bounds: Range<Int>
        get() = validRange ?: Range(-1, -1)

    fun status(): ParseStatus = status
}
