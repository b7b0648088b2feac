/*
 * Wraps a Bluetooth RFCOMM connection as a raw port, with received bytes staged in a bounded
 * buffer. prepareOpen checks that the adapter is on, openTransport resolves the device once, and
 * waitForOpen then connects a socket, throwing if no device was resolved. The read, peek and
 * readRange implementations each do at most one non-blocking refill from the socket before drawing
 * from the buffer. Writes go straight to the socket in chunks. onClose drops the socket and the
 * buffered bytes but keeps the device, so a reopen skips the lookup.
 */
package com.starmicronics.stario10.internal.rawport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscoveryManager
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.StopWatch
import com.starmicronics.stario10.internal.util.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.UUID

internal class BluetoothPort(identifier: String) : BaseRawPort(identifier) {

    /**
     * Set by openTransport only while null, and never cleared by onClose.
     */
    private var device: BluetoothDevice? = null
    /**
     * Non-null only after connect() succeeded in waitForOpen; onClose sets it back to null.
     */
    private var socket: BluetoothSocket? = null
    /**
     * Bytes received but not yet consumed; peek leaves them here, while read and readRange remove
     * them.
     */
    private val buffer = BoundedBuffer<Byte>()

    companion object {
        private const val SPP_UUID_STRING = "00001101-0000-1000-8000-00805F9B34FB"
        private val SPP_UUID: UUID = UUID.fromString(SPP_UUID_STRING)
    }

    /**
     * Logs the not-found exception before throwing it when discovery has no match for the
     * identifier.
     */
    private fun findDevice(identifier: String): BluetoothDevice {
        return BluetoothDiscoveryManager.findDevice(identifier)
            ?: StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorMessage)
                .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                .let { throw it }
    }

    /**
     * A null default adapter (no Bluetooth on the host) fails the same way as an adapter in any
     * state other than STATE_ON.
     */
    private fun ensureBluetoothEnabled() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || adapter.state != BluetoothAdapter.STATE_ON) {
            StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.BluetoothUnavailable.errorMessage,
                StarIO10ErrorCode.BluetoothUnavailable
            )
                .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                .let { throw it }
        }
    }

    /**
     * Performs one read of up to 10240 bytes and appends the bytes actually received to the
     * buffer; any IOException becomes a ReadFailed communication exception.
     */
    private fun readAvailable() {
        val socket = socket
            ?: StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                .let { throw it }
        val data = ByteArray(10240)
        try {
            // The read happens only when available() reports data, so the call does not wait for
            // the printer; with nothing pending, the buffer is left unchanged.
            if (1 <= socket.inputStream.available()) {
                socket.inputStream.read(data, 0, data.size).let { bytesRead ->
                    if (bytesRead >= 0) {
                        // Only the first bytesRead bytes are valid, so only they are kept and
                        // logged.
                        buffer.addAll(data.toList().subList(0, bytesRead))
                        LogHelper.getLogger(this).log { LogHelper.formatReceived(data.copyOf(bytesRead)) }
                    }
                }
            }
        } catch (e: IOException) {
            StarIO10CommunicationException(StarIO10ErrorMessage.ReadFailed.errorMessage)
                .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                .let { throw it }
        }
    }

    /**
     * A refill happens only when fewer than range.upper bytes are buffered; with a range of 2..8
     * and 5 bytes buffered, one read attempt is made first.
     */
    override fun readRangeImpl(range: Range<Int>): List<Byte> {
        if (buffer.available() < range.upper) {
            readAvailable()
        }
        return buffer.takeRange(range).toList()
    }

    override val interfaceType: InterfaceType
        get() = InterfaceType.Bluetooth

    /**
     * Only resolves the device here; the socket is connected later, in waitForOpen.
     */
    override fun openTransport(timeout: Int) {
        if (device == null) {
            device = findDevice(identifier)
        }
    }

    /**
     * Holds just the identifier until the device is resolved, then adds its name and normalized
     * MAC address.
     */
    override val deviceInfo: List<String>
        get() {
            val info = mutableListOf<String>()
            info.add(identifier)
            device?.let { device ->
                info.add(device.name)
                info.add(TextUtils.normalizeMacAddress(device.address))
            }
            return info
        }

    /**
     * One refill attempt at most, so the result depends on what the buffer holds after that single
     * read.
     */
    override fun readImpl(size: Int): List<Byte> {
        if (buffer.available() < size) {
            readAvailable()
        }
        return buffer.take(size).toList()
    }

    override fun prepareOpen() {
        ensureBluetoothEnabled()
    }

    /**
     * Close errors are ignored, and the finally block still clears the socket and buffer so a
     * later open starts empty.
     */
    override fun onClose() {
        try {
            socket?.outputStream?.close()
            socket?.inputStream?.close()
            socket?.close()
        } catch (e: IOException) {
        } finally {
            socket = null
            buffer.clear()
        }
    }

    override fun peekImpl(size: Int): List<Byte> {
        if (buffer.available() < size) {
            readAvailable()
        }
        return buffer.peek(size).toList()
    }

    /**
     * Empty data sends nothing. Otherwise at least one chunk is always sent, because the timeout
     * is checked only after each write.
     */
    override fun writeBytesImpl(data: List<Byte>, timeout: Int) {
        val stopWatch = StopWatch().also { it.startIfStopped() }
        val socket = socket
            ?: StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                .let { throw it }
        try {
            val dataArray = data.toByteArray()
            // Data is sent in chunks of at most 1024 bytes
            val maximumSize = 1024
            var offset = 0
            // For 2500 bytes the chunk sizes are 1024, 1024, then 452.
            while (offset < data.size) {
                val size = if (data.size - offset < maximumSize) {
                    data.size - offset
                } else {
                    maximumSize
                }
                val sendData = dataArray.copyOfRange(offset, offset + size)
                socket.outputStream.write(sendData, 0, size)
                LogHelper.getLogger(this).log { LogHelper.formatSent(sendData) }
                offset += size
                if (stopWatch.getElapsedMillis().toInt() > timeout) {
                    throw StarIO10Exception("")
                }
            }
        } catch (e: Exception) {
            // Every failure here, including the timeout thrown above, is reported as a WriteFailed
            // communication exception.
            StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.errorMessage)
                .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                .let { throw it }
        }
    }

    /**
     * Polls every 10 ms until the background connect finishes. It returns when the socket is set
     * and throws OpenFailed once the timeout has passed.
     */
    override fun waitForOpen(timeout: Int) {
        val stopWatch = StopWatch().also { it.startIfStopped() }
        val device = device
            ?: StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                .let { throw it }
        // One socket object serves every connect attempt in this call.
        val bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        var isTimeout = false
        while (true) {
            // connect() blocks, so it runs on a coroutine; closing the socket on timeout aborts it
            val asyncJob = SupervisorJob()
            CoroutineScope(Dispatchers.Default + asyncJob).launch {
                try {
                    bluetoothSocket.connect()
                    socket = bluetoothSocket
                } catch (e: Exception) {
                }
                asyncJob.complete()
            }
            while (asyncJob.isActive) {
                if (timeout < stopWatch.getElapsedMillis()) {
                    // Closing the socket makes the blocked connect() throw, which ends the
                    // coroutine and lets the polling loop exit.
                    bluetoothSocket.close()
                    isTimeout = true
                }
                Thread.sleep(10)
            }
            if (socket != null) {
                return
            }
            if (isTimeout) {
                socket = null
                StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorMessage)
                    .also { LogHelper.getLogger(this).log { LogHelper.formatError(it) } }
                    .let { throw it }
            }
            // The connect failed before the timeout, so it is tried again on the same socket after
            // a short pause.
            Thread.sleep(10)
        }
    }
}
