package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import java.util.regex.Pattern

/**
 * Class FirmwareVersion holds a firmware version string and compares
 * firmware versions segment by segment.
 *
 * A version made of two or more dot-separated numbers is split into its
 * numeric segments; any other string is treated as the segments (-1, -1).
 * A missing segment counts as 0 when comparing.
 */
internal class FirmwareVersion(private val version: String): Comparable<FirmwareVersion> {
    private var segments: List<Int> = parseSegments(version)

    /**
     * Compares this FirmwareVersion object with the specified second object
     * @param other Object to be compared with this
     * @return returns -1, 0, 1 if this object is less than, equal to, or
     * greater than second
     */
    override fun compareTo(other: FirmwareVersion): Int {
        // Runs to the longer list and pads the shorter with 0, so "1.0" and "1.0.0" compare equal.
        for (i in 0 until segments.size.coerceAtLeast(other.segments.size)) {
            val thisSeg = if (i < segments.size) segments[i] else 0
            val thatSeg = if (i < other.segments.size) other.segments[i] else 0
            if (thisSeg < thatSeg) {
                return -1
            }
            if (thisSeg > thatSeg) {
                return 1
            }
        }
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // Only another FirmwareVersion can be equal, which the cast below relies on.
        if (FirmwareVersion::class.java.name != other.javaClass.name) return false
        return compareTo(other as FirmwareVersion) == 0
    }

    override fun hashCode(): Int {
        // Trailing zero segments are dropped, as compareTo pads with 0, so equal versions hash alike.
        return segments.dropLastWhile { it == 0 }.hashCode()
    }

    private fun parseSegments(str: String): List<Int> {
        // Needs at least two numeric segments. "5" or "1.a" falls back to (-1, -1), which sorts
        // below any parsed version.
        if (str.matches("[0-9]+(\\.[0-9]+)+".toRegex())) {
            val strs = version.split("\\.".toRegex())
            return strs.map { s -> s.toInt() }
        }
        return listOf(-1, -1)
    }

    // Accepts versions of the form "N.M" or "N.MM" with N from 1 to 9
    fun isValid(): Boolean {
        // Narrower than parseSegments: "1.0.0" parses into segments but is not valid here.
        return Pattern.compile("^[1-9]\\.[0-9]{1,2}$").matcher(version).find()
    }
}
