package com.starmicronics.stario10.internal.util

/**
 * One status byte read as a set of bit flags. Each companion constant is named after its mask
 * value, for example bit16 is 0x10.
 */
internal class BitFlags(value: Byte) {
    /**
     * The byte as an unsigned value, 0 to 255.
     */
    val bits: Int = value.toInt() and 0xFF

    /**
     * True when every bit of the given mask is set here.
     */
    fun contains(flags: BitFlags): Boolean = bits and flags.bits == flags.bits

    /**
     * Only the bits set both here and in the given mask.
     */
    fun intersect(flags: BitFlags): BitFlags = BitFlags((bits and flags.bits).toByte())

    companion object {
        val bit1 = BitFlags(0x01)
        val bit2 = BitFlags(0x02)
        val bit4 = BitFlags(0x04)
        val bit8 = BitFlags(0x08)
        val bit16 = BitFlags(0x10)
        val bit32 = BitFlags(0x20)
        val bit64 = BitFlags(0x40)
        // 0x80 is above Byte's signed range, so it needs toByte(). It stores -128, and bits reads
        // it back as 128.
        val bit128 = BitFlags(0x80.toByte())
    }
}
