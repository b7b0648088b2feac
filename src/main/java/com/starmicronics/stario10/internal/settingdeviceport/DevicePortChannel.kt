/*
 * Declares what a device port offers over its raw port: open checks, timed and untimed reads,
 * peeking, writing and two separate shutdown paths, close and discard.
 */
package com.starmicronics.stario10.internal.settingdeviceport

import android.util.Range
import com.starmicronics.stario10.internal.rawport.RawPort

internal interface DevicePortChannel {
    val rawPort: RawPort
    fun close()
    fun applyTimeout(timeout: Int)
    fun waitForTimeout(timeout: Int)
    fun isOpen(): Boolean
    fun readRange(range: Range<Int>): List<Byte>
    fun peekBytes(size: Int): List<Byte>
    fun readAvailableBytes(size: Int): List<Byte>
    fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte>
    fun discard()
    fun writeBytes(data: List<Byte>, timeout: Int)

}
