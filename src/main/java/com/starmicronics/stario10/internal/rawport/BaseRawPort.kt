/*
 * BaseRawPort gives every raw port the same lifecycle checks and leaves the transport work to
 * subclasses through abstract hooks. prepare opens the port. It calls open, which runs prepareOpen
 * and then openTransport, and then it calls waitForOpen, all within one shared timeout. Only after
 * these steps succeed does prepare set the private opened flag. Every read, peek, write and
 * discard call first checks that flag, and throws a logged StarIO10InvalidOperationException when
 * the port is not open. close runs onClose and then clears the flag.
 */
package com.starmicronics.stario10.internal.rawport

import android.util.Range
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.StopWatch
import com.starmicronics.stario10.internal.util.TextUtils

internal abstract class BaseRawPort(
    override val identifier: String
) : RawPort {
    /**
     * Set to true only by prepare, after waitForOpen returns, and to false only by close, after
     * onClose. Subclasses that override setOpened must still store the value, because isOpen reads
     * this field.
     */
    private var opened: Boolean = false

    override val name: String
        get() = identifier

    override fun isOpen(): Boolean {
        return this.opened
    }

    open fun setOpened(value: Boolean) {
        this.opened = value
    }

    /**
     * Calling open directly never sets the opened flag, so the read and write methods still reject
     * calls until prepare has finished.
     */
    final override fun open(timeout: Int) {
        if (isOpen()) {
            val message = StarIO10ErrorMessage.AlreadyOpened
            val exception = StarIO10InvalidOperationException(message.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.format(exception) }
            throw exception
        }

        prepareOpen()
        openTransport(timeout)
    }

    private fun normalizeIdentifier(input: String): String {
        return TextUtils.normalizeMacAddress(input)
    }

    /**
     * Behaves exactly like close, so disconnecting a port that is not open throws NotOpened.
     */
    override fun disconnect() = close()

    /**
     * onClose runs before the flag is cleared. If onClose throws, the port still reports itself as
     * open.
     */
    override fun close() {
        if (isOpen()) {
            onClose()
            setOpened(false)
        } else {
            val message = StarIO10ErrorMessage.NotOpened
            val exception = StarIO10InvalidOperationException(message.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.format(exception) }
            throw exception
        }
    }

    /**
     * One stopwatch spans both steps, so waitForOpen gets only what open left of the budget. For
     * example, with timeout 5000 and open taking 1200 ms, waitForOpen receives 3800. The remainder
     * can become zero or negative and is passed on unchanged.
     */
    final override fun prepare(timeout: Int) {
        val stopWatch = StopWatch()
        stopWatch.startIfStopped()
        if (!isOpen()) {
            open(timeout - stopWatch.getElapsed().toInt())
            waitForOpen(timeout - stopWatch.getElapsed().toInt())
            setOpened(true)
        } else {
            val message = StarIO10ErrorMessage.AlreadyOpened
            val exception = StarIO10InvalidOperationException(message.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.format(exception) }
            throw exception
        }
    }

    /**
     * This method, readRange, read and write all follow the same pattern: forward to the subclass
     * hook when open, otherwise log and throw NotOpened.
     */
    override fun peek(expectedLength: Int): List<Byte> {
        if (isOpen()) {
            return peekImpl(expectedLength)
        } else {
            val message = StarIO10ErrorMessage.NotOpened
            val exception = StarIO10InvalidOperationException(message.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.format(exception) }
            throw exception
        }
    }

    override fun readRange(range: Range<Int>): List<Byte> {
        if (isOpen()) {
            return readRangeImpl(range)
        } else {
            val message = StarIO10ErrorMessage.NotOpened
            val exception = StarIO10InvalidOperationException(message.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.format(exception) }
            throw exception
        }
    }

    override fun read(expectedLength: Int): List<Byte> {
        if (isOpen()) {
            return readImpl(expectedLength)
        } else {
            val message = StarIO10ErrorMessage.NotOpened
            val exception = StarIO10InvalidOperationException(message.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.format(exception) }
            throw exception
        }
    }

    /**
     * Unlike read, this method calls prepareOpen before polling and gives up with
     * StarIO10CommunicationException rather than returning a short result.
     */
    override fun readWithTimeout(expectedLength: Int, timeoutDuration: Int): List<Byte> {
        if (isOpen()) {
            this.prepareOpen()
            // Bytes gathered here are dropped if the timeout exception is thrown.
            val buffer = ArrayList<Byte>()
            val stopWatch = StopWatch()
            stopWatch.startIfStopped()

            while (true) {
                // Each pass asks only for the bytes still missing, so the buffer never holds more
                // than expectedLength. For example, with expectedLength 10 and 4 bytes already
                // held, read is called with 6.
                buffer.addAll(this.read(expectedLength - buffer.size))
                if (buffer.size == expectedLength) {
                    return buffer
                }

                // The deadline is checked only after a read, so at least one read always happens,
                // even when timeoutDuration is zero or negative.
                if (timeoutDuration < stopWatch.getElapsed()) {
                    val message = StarIO10ErrorMessage.RequestTimedOut
                    val exception = StarIO10CommunicationException(message.errorMessage)
                    LogHelper.getLogger(this).error { LogHelper.format(exception) }
                    throw exception
                }

                // A pause between polls stops a run of empty reads from spinning the CPU until the
                // deadline.
                Thread.sleep(10L)
            }
        } else {
            val message = StarIO10ErrorMessage.NotOpened
            val exception = StarIO10InvalidOperationException(message.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.format(exception) }
            throw exception
        }
    }

    /**
     * Reads in chunks of up to 1024 bytes and stops at the first empty result.
     */
    override fun discardInput() {
        if (isOpen()) {
            // Drain whatever is currently buffered until nothing is left.
            while (read(1024).isNotEmpty()) {
            }
        } else {
            val message = StarIO10ErrorMessage.NotOpened
            val exception = StarIO10InvalidOperationException(message.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.format(exception) }
            throw exception
        }
    }

    /**
     * prepareOpen runs before every write, just as it does in readWithTimeout.
     */
    override fun write(buffer: List<Byte>, timeoutDuration: Int) {
        if (isOpen()) {
            this.prepareOpen()
            writeBytesImpl(buffer, timeoutDuration)
        } else {
            val message = StarIO10ErrorMessage.NotOpened
            val exception = StarIO10InvalidOperationException(message.errorMessage)
            LogHelper.getLogger(this).error { LogHelper.format(exception) }
            throw exception
        }
    }

    /**
     * The ports match when their interface types are equal and they share at least one deviceInfo
     * string. For example, ["A","B"] against ["B"] gives true. An empty deviceInfo on this port
     * always gives false.
     */
    override fun isSamePort(other: RawPort): Boolean {
        if (this.interfaceType != other.interfaceType) {
            return false
        } else {
            val selfDeviceInfo = deviceInfo

            if (selfDeviceInfo.isEmpty()) {
                return false
            } else {
                for (value in selfDeviceInfo) {
                    if (other.deviceInfo.contains(value)) {
                        return true
                    }
                }

                return false
            }
        }
    }

    /**
     * A null identifier is compared as the empty string.
     */
    protected fun isFirstFoundDevice(identifier: String?): Boolean {
        return StarConnectionSettings.FIRST_FOUND_DEVICE == (identifier ?: "")
    }

    /**
     * The hooks are called in this order: prepareOpen, then openTransport, then waitForOpen during
     * prepare; onClose runs during close. The read and write hooks are reached only while the port
     * is open.
     */
    abstract fun onClose()
    abstract fun prepareOpen()
    abstract fun waitForOpen(timeoutDuration: Int)
    abstract fun openTransport(timeout: Int)
    abstract fun peekImpl(expectedLength: Int): List<Byte>
    abstract fun readRangeImpl(range: Range<Int>): List<Byte>
    abstract fun readImpl(expectedLength: Int): List<Byte>
    abstract fun writeBytesImpl(buffer: List<Byte>, timeoutDuration: Int)
    abstract override val deviceInfo: List<String>
}
