/*
 * Implements a raw byte port over Android's USB host API. openTransport looks the device up by
 * identifier, and waitForOpen gets permission, claims interface 0 and sets up one UsbRequest for
 * the in endpoint and one for the out endpoint, all on one connection. Writes queue the data in
 * chunks on the send request. Reads run a background IO coroutine that fills a shared bounded byte
 * buffer, and peek, read and readRange are served from that buffer. Because both requests share
 * the connection, every requestWait must check which request came back; the volatile ioIdle flag
 * hands control between the caller and the background read.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Range

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.extension.getInEndpoint
import com.starmicronics.stario10.internal.extension.getOutEndpoint
import com.starmicronics.stario10.internal.extension.getValidSerialNumber
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.stardevicediscoverymanager.DeviceDiscoveryManager
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.StopWatch
import com.starmicronics.stario10.internal.util.UsbPermissionRequester

import java.nio.ByteBuffer

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * openTransport must set device before waitForOpen runs, since waitForOpen throws when device is
 * null; onClose clears every field so the cycle can start again.
 */
internal class UsbRawPort(identifier: String, private val context: Context) :
    BaseRawPort(identifier) {

    companion object {
        private const val MIN_TIMEOUT_MS = 100
        /**
         * Writes are split into chunks of at most this size: 40000 bytes go out as 16384, 16384
         * and 7232.
         */
        private const val MAX_CHUNK_SIZE = 16384
        /**
         * Each requestWait during a read waits at most this long; when nothing completes,
         * requestWait throws TimeoutException, which ends the background read through its catch
         * branch.
         */
        private const val READ_TIMEOUT_MS = 300
        private const val MIN_READ_SIZE = 64
    }

    /**
     * Set by openTransport and cleared on close or on a failed waitForOpen, so the next open looks
     * the device up again.
     */
    var device: UsbDevice? = null
    private var connection: UsbDeviceConnection? = null
    private var receiveRequest: UsbRequest? = null
    private var sendRequest: UsbRequest? = null
    /**
     * False while a background read is running; it is volatile so the polling loop in awaitBytes
     * sees the coroutine's write.
     */
    @Volatile private var ioIdle: Boolean = true
    /**
     * Holds received bytes that are not yet taken; storeReceived fills it, readImpl and
     * readRangeImpl drain it, and onClose clears it.
     */
    private val byteQueue = BoundedBuffer<Byte>()

    // Starts a background read when too few bytes are buffered and blocks until it has finished.
    private fun awaitBytes(size: Int) {
        // Example: size 10 with 4 bytes buffered gives missingSize 6, so the read asks for 6
        // bytes, which performRead raises to 64.
        val missingSize = size - byteQueue.available()
        if (missingSize > 0) {
            StopWatch().startIfStopped()
            // Only one background read runs at a time; if one is already running, the caller just
            // waits for it to finish.
            if (ioIdle) {
                ioIdle = false
                SupervisorJob().also {
                    CoroutineScope(Dispatchers.Default + it).launch {
                        withContext(Dispatchers.IO) {
                            try {
                                // A second attempt is made only when the first stored no bytes,
                                // and its result is not checked, so awaitBytes can return with
                                // fewer than size bytes buffered.
                                if (!performRead(missingSize)) {
                                    performRead(missingSize)
                                }
                                ioIdle = true
                            } catch (e: java.lang.Exception) {
                                // Any failure, timeouts included, is swallowed here; the pending
                                // receive is cancelled so it is not left queued, and the caller
                                // sees only what is already buffered.
                                ioIdle = true
                                cancelRequests(input = true, output = false)
                            }
                        }
                    }
                }
            }
            // Blocks the calling thread, polling every 10 ms, until the coroutine sets ioIdle
            // again.
            while (!ioIdle) {
                Thread.sleep(10)
            }
        }
    }

    override val interfaceType: InterfaceType get() {
        return InterfaceType.Usb
    }

    override fun onClose() {
        // The interface is released before the connection is closed, matching the claim made in
        // waitForOpen.
        this.device?.let { device ->
            connection?.releaseInterface(device.getInterface(0))
            connection?.close()
        }

        // Pending requests of both directions are cancelled and released after the connection is
        // closed, and buffered bytes are dropped so a reopened port starts empty.
        cancelRequests(input = true, output = true)
        receiveRequest?.close()
        sendRequest?.close()

        device = null
        connection = null

        byteQueue.clear()
    }

    /**
     * The new connection and both requests are stored in the fields only after every step
     * succeeds, so a failed open never leaves half-set state apart from device, which is cleared.
     */
    override fun waitForOpen(timeout: Int) {
        val device = this.device ?: run {
            val error = StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage())
            LogHelper.formatter.logger(this).log { LogHelper.formatter.formatError(error) }
            throw error
        }

        // Kept outside the try so the catch block can close a connection that was opened before a
        // later step failed.
        var openedConnection: UsbDeviceConnection? = null
        try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

            // If permission is denied, the error reports that USB is unavailable rather than that
            // the open failed.
            if (!UsbPermissionRequester(context).requestPermission(device)) {
                throw StarIO10IllegalHostDeviceStateException(
                    StarIO10ErrorMessage.UsbUnavailable.getErrorMessage(),
                    StarIO10ErrorCode.UsbUnavailable,
                )
            }

            // Both endpoints are checked before openDevice, so a device that lacks one fails
            // without opening a connection.
            device.getInEndpoint() ?: run {
                throw StarIO10CommunicationException(
                    StarIO10ErrorMessage.OpenFailed.getErrorMessage()
                )
            }

            device.getOutEndpoint() ?: run {
                throw StarIO10CommunicationException(
                    StarIO10ErrorMessage.OpenFailed.getErrorMessage()
                )
            }

            val connection = usbManager.openDevice(device)

            if (connection == null) {
                throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.getErrorMessage())
            }
            openedConnection = connection

            // Passing true lets Android detach a kernel driver that holds the interface.
            if (!connection.claimInterface(device.getInterface(0), true)) {
                throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.getErrorMessage())
            }

            val receiveRequest = UsbRequest()

            if (!receiveRequest.initialize(connection, device.getInEndpoint())) {
                throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.getErrorMessage())
            }

            val sendRequest = UsbRequest()

            if (!sendRequest.initialize(connection, device.getOutEndpoint())) {
                throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.getErrorMessage())
            }

            this.connection = connection
            this.device = device
            this.receiveRequest = receiveRequest
            this.sendRequest = sendRequest
        } catch (e: Exception) {
            // A connection opened before the failing step is closed again.
            openedConnection?.close()
            this.device = null
            LogHelper.formatter.logger(this).log { LogHelper.formatter.formatError(e) }
            throw e
        }
    }

    /**
     * Only checks that the USB system service exists; it does no device lookup.
     */
    override fun prepareOpen() {
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            val error =
                StarIO10IllegalHostDeviceStateException(
                    StarIO10ErrorMessage.UsbUnavailable.getErrorMessage(),
                    StarIO10ErrorCode.UsbUnavailable,
                )
            LogHelper.formatter.logger(this).log { LogHelper.formatter.formatError(error) }
            throw error
        }
    }

    /**
     * A device that is already set is reused; otherwise the lookup runs, and failure throws a
     * not-found error.
     */
    override fun openTransport(timeout: Int) {
        if (this.device == null) {
            val device =
                DeviceDiscoveryManager.findDevice(
                    identifier,
                    context,
                )
            if (device == null) {
                val error =
                    StarIO10NotFoundException(
                        StarIO10ErrorMessage.DeviceNotFoundCallClose.getErrorMessage()
                    )
                LogHelper.formatter.logger(this).log { LogHelper.formatter.formatError(error) }
                throw error
            } else {
                this.device = device
            }
        }
    }

    /**
     * Returns one to three entries in order: identifier, then deviceName if known, then the serial
     * number only when deviceName was added.
     */
    override val deviceInfo: List<String> get() {
        return mutableListOf<String>().also {
            it.add(identifier)
            val modelName = device?.deviceName
            val serialNumber = device?.let { device -> device.getValidSerialNumber() }
            if (modelName != null) {
                it.add(modelName)
                if (serialNumber != null) {
                    it.add(serialNumber)
                }
            }
        }
    }

    override fun peekImpl(size: Int): List<Byte> {
        awaitBytes(size)
        // peek leaves the bytes in the queue; readImpl takes them out.
        return byteQueue.peek(size).toList()
    }

    override fun readImpl(size: Int): List<Byte> {
        awaitBytes(size)
        return byteQueue.take(size).toList()
    }

    /**
     * Waits for as many bytes as the upper end of the range before taking from the buffer.
     */
    override fun readRangeImpl(range: Range<Int>): List<Byte> {
        awaitBytes(range.upper)
        return byteQueue.takeRange(range).toList()
    }

    /**
     * Each chunk must complete before the next is queued; the chunk is logged only after its send
     * request returns.
     */
    override fun writeBytesImpl(data: List<Byte>, timeout: Int) {
        var chunkStart = 0

        val watch = StopWatch().also { it.startIfStopped() }

        checkOpen()

        val usbDeviceConnection = this.connection!!
        val receiveRequest = this.receiveRequest!!
        val sendRequest = this.sendRequest!!

        while (chunkStart < data.size) {
            val chunkSize = min(MAX_CHUNK_SIZE, data.size - chunkStart)

            // Example: timeout 5000 with 4700 ms elapsed leaves 300 ms, while 4950 ms elapsed
            // gives 100, not 50.
            val timeoutRemain =
                max(MIN_TIMEOUT_MS, timeout - watch.getElapsedMillis().toInt())

            val chunkByteArray =
                data.subList(chunkStart, chunkStart + chunkSize).toByteArray()

            val buffer = ByteBuffer.wrap(chunkByteArray)
            try {
                var sendPending = true

                // queue() throws while the request is still in use; it is queued again once requestWait returns it.
                try {
                    // A false return becomes a plain exception, which the outer catch turns into
                    // WriteFailed.
                    if (!sendRequest.queue(buffer)) {
                        throw Exception()
                    }
                    sendPending = false
                } catch (e: IllegalStateException) {
                }

                // requestWait returns whichever request completed on the shared connection; a
                // completed receive request is passed over here.
                while (true) {
                    when (usbDeviceConnection.requestWait(timeoutRemain.toLong())) {
                        receiveRequest -> {
                        }

                        // If the chunk was not yet queued, the returned request is now free, so
                        // the chunk is queued; if it was queued, this return means the chunk was
                        // sent.
                        sendRequest -> {
                            if (sendPending) {
                                if (!sendRequest.queue(buffer)) {
                                    throw Exception()
                                }
                                sendPending = false
                            } else {
                                break
                            }
                        }

                        else -> {
                            // Reached when requestWait returns null or a request other than these
                            // two.
                            val error = StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage())
                            LogHelper.formatter.logger(this).log {
                                LogHelper.formatter.formatError(error)
                            }
                            throw error
                        }
                    }
                }
            } catch (e: Exception) {
                // Only the send request is cancelled; every failure, including timeouts and the
                // unexpected-state error, is reported as WriteFailed.
                cancelRequests(input = false, output = true)

                val error =
                    StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.getErrorMessage())
                LogHelper.formatter.logger(this).log {
                    LogHelper.formatter.formatError(error)
                }

                throw error
            }

            LogHelper.formatter.logger(this).log {
                LogHelper.formatter.formatSentData(chunkByteArray)
            }

            chunkStart += chunkSize
        }
    }

    private fun cancelRequests(input: Boolean, output: Boolean) {
        if (input) {
            receiveRequest?.cancel()
        }

        if (output) {
            sendRequest?.cancel()
        }
    }

    /**
     * Returns whether any bytes arrived; the buffer's position after completion gives the byte
     * count, so position 12 copies bytes 0 to 11 into the queue.
     */
    private fun storeReceived(receiveBuffer: ByteBuffer): Boolean {
        val updatedSize = receiveBuffer.position()

        if (updatedSize > 0) {
            val buffer = receiveBuffer.array().sliceArray(0..<updatedSize)

            byteQueue.addAll(buffer.toList())

            LogHelper.formatter.logger(this).log {
                LogHelper.formatter.formatReceivedData(buffer)
            }
        }

        return updatedSize > 0
    }

    private fun performRead(readSize: Int): Boolean {
        // Example: readSize 6 gives 64, 500 stays 500, and 20000 is capped at 10240.
        val size = max(min(10240, readSize), MIN_READ_SIZE)
        val buffer = ByteBuffer.wrap(ByteArray(size))

        checkOpen()

        val usbDeviceConnection = this.connection!!
        val receiveRequest = this.receiveRequest!!
        val sendRequest = this.sendRequest!!

        var receivePending = true

        // queue() throws while the request is still in use; it is queued again once requestWait returns it.
        try {
            // As in writeBytesImpl, an IllegalStateException leaves receivePending true, so
            // queueing is retried once requestWait hands the request back.
            if (receiveRequest.queue(buffer)) {
                receivePending = false
            } else {
                throw Exception()
            }
        } catch (e: IllegalStateException) {
        }

        while (true) {
            when (usbDeviceConnection.requestWait(READ_TIMEOUT_MS.toLong())) {
                receiveRequest -> {
                    // Returned while pending means an earlier transfer finished; its bytes are
                    // stored before the buffer is queued again.
                    if (receivePending) {
                        storeReceived(buffer)

                        if (receiveRequest.queue(buffer)) {
                            receivePending = false
                        } else {
                            throw Exception()
                        }
                    } else {
                        // The return of this read's own transfer ends the wait.
                        break
                    }
                }

                // Completion of the send request is ignored while reading.
                sendRequest -> {
                }

                else -> {
                    val error = StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage())
                    LogHelper.formatter.logger(this).log {
                        LogHelper.formatter.formatError(error)
                    }
                    throw error
                }
            }
        }

        // Stores the bytes from the final transfer and reports whether it delivered any.
        return storeReceived(buffer)
    }

    /**
     * Used before any transfer so the non-null assertions that follow cannot fail.
     */
    private fun checkOpen() {
        if (this.device == null ||
            this.connection == null ||
            this.receiveRequest == null ||
            this.sendRequest == null
        ) {
            val error = StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage())
            LogHelper.formatter.logger(this).log {
                LogHelper.formatter.formatError(error)
            }
            throw error
        }
    }
}
