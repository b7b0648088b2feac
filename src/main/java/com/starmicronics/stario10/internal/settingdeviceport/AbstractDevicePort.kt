/*
 * Adapts a RawPort to the DevicePortChannel interface, forwarding most calls directly and adding
 * two timed operations on top. applyTimeout gives the port's prepare step and the subclass's
 * waitForTimeout one shared time budget. readBytesWithTimeout polls readAvailableBytes until the
 * requested count has arrived or the budget runs out. Subclasses supply only waitForTimeout.
 */
package com.starmicronics.stario10.internal.settingdeviceport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.util.StopWatch

internal abstract class AbstractDevicePort(override val rawPort: RawPort) : DevicePortChannel {

    override fun readRange(range: Range<Int>): List<Byte> {
        return rawPort.readRange(range)
    }

    /**
     * close() maps to rawPort.disconnect(), while discard() maps to rawPort.close().
     */
    override fun close() {
        return rawPort.disconnect()
    }

    override fun isOpen(): Boolean {
        return rawPort.isOpen()
    }

    override fun peekBytes(size: Int): List<Byte> {
        return rawPort.peek(size)
    }

    override fun readAvailableBytes(size: Int): List<Byte> {
        return rawPort.read(size)
    }

    override fun applyTimeout(timeout: Int) {
        val stopWatch = StopWatch()
        stopWatch.startIfStopped()

        // Each step gets only what remains of the budget: with a timeout of 3000 and a prepare
        // that takes 1200 ms, waitForTimeout receives 1800.
        this.rawPort.prepare(timeout = (timeout - stopWatch.elapsedMillis.toInt()))
        waitForTimeout(timeout = (timeout - stopWatch.elapsedMillis.toInt()))
    }

    override fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte> {
        val list = mutableListOf<Byte>()

        val stopWatch = StopWatch()
        stopWatch.startIfStopped()

        while (true) {
            // Asks only for the bytes still missing, so the list cannot grow past size; a size of
            // 0 returns an empty list on the first pass.
            val readData = this.readAvailableBytes(size = (size - list.size))
            list.addAll(readData)

            if (list.size == size) {
                return list
            }

            // The deadline is checked after the read, so even a timeout of 0 gets one read attempt
            // and late-arriving data is still kept.
            if (timeout < stopWatch.elapsedMillis) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorMessage)
                LogHelper.getLogger(this).error { LogHelper.describe(exception) }
                throw exception
            }

            Thread.sleep(10)
        }
    }

    override fun discard() {
        return rawPort.close()
    }

    override fun writeBytes(data: List<Byte>, timeout: Int) {
        rawPort.write(data = data, timeout = timeout)
    }
}
