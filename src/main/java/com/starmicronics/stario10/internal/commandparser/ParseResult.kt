package com.starmicronics.stario10.internal.commandparser

import android.util.Range

/**
 * The default range (-1, -1) means no bytes were consumed, as with Incomplete or Failure.
 */
internal data class ParseResult(
    val state: ParseStatus,
    val range: Range<Int> = Range(-1, -1)
)
