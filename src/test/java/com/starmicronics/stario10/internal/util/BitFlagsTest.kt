/*
 * Checks BitFlags on a status byte. contains is true only when every bit of the mask is set,
 * intersect keeps the shared bits, and a byte with its high bit set is read as unsigned.
 */
package com.starmicronics.stario10.internal.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Status bytes read through BitFlags masks, as the status parsers do. */
class BitFlagsTest {
    @Test
    fun masksSelectSingleBitsOfUnsignedByte() {
        // 0xA3 has bits 7, 5, 1 and 0 set.
        val flags = BitFlags(0xA3.toByte())
        assertTrue(flags.contains(BitFlags.bit1))
        assertTrue(flags.contains(BitFlags.bit2))
        assertFalse(flags.contains(BitFlags.bit4))
        assertTrue(flags.contains(BitFlags.bit32))
        assertFalse(flags.contains(BitFlags.bit64))
        assertTrue(flags.contains(BitFlags.bit128))
        // 0xA3 as a Byte is -93, yet the masked bits come out as 0x80, a positive value.
        assertEquals(0x80, flags.intersect(BitFlags.bit128).bits)
        assertEquals(0, flags.intersect(BitFlags.bit8).bits)
    }

    @Test
    fun containsNeedsEveryBitOfTheMask() {
        val mask = BitFlags(0x30)
        // 0x31 has both 0x20 and 0x10 set, while 0x10 lacks 0x20.
        assertTrue(BitFlags(0x31).contains(mask))
        assertFalse(BitFlags(0x10).contains(mask))
    }
}
