package com.starmicronics.stario10.internal.rawport

import android.util.Range
import com.starmicronics.stario10.InterfaceType

/**
 * Common contract for all transports; the factory chooses the implementation from interface and
 * target type.
 */
interface RawPort {
    fun write(data: List<Byte>, timeout: Int)
    fun readWithTimeout(size: Int, timeout: Int): List<Byte>
    fun peek(size: Int): List<Byte>
    fun readRange(range: Range<Int>): List<Byte>
    /**
     * Takes buffered bytes out of the buffer, unlike peek, which leaves them there.
     */
    fun read(size: Int): List<Byte>
    fun prepare(timeout: Int)
    fun open(timeout: Int)
    /**
     * Closes the port, as close does.
     */
    fun disconnect()
    /**
     * Drops the bytes received so far.
     */
    fun discardInput()
    /**
     * Used to tell whether two port objects refer to the same connection target.
     */
    fun isSamePort(port: RawPort): Boolean
    fun close()
    fun isOpen(): Boolean
    val interfaceType: InterfaceType
    val identifier: String
    val deviceInfo: List<String>
    val name: String
}
