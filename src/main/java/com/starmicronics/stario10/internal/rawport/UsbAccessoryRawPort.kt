/*
 * Opens a USB accessory connection and keeps a background loop that copies incoming bytes into a
 * shared bounded buffer. openTransport looks up the accessory by identifier, and waitForOpen uses
 * it to get permission, open the file descriptor, wrap it in streams and start the read loop;
 * waitForOpen throws if openTransport left no accessory. The read, peek and range methods all
 * serve from that buffer, while writes go straight to the output stream. onClose cancels the
 * current loop's token, closes the streams and descriptor, and empties the buffer.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.MiscCommands
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.stardevicediscoverymanager.AccessoryDiscoveryManager
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.UsbPermissionRequester
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UsbAccessoryRawPort(identifier: String, context: Context) : BaseRawPort(identifier) {

    private val context: Context = context

    /**
     * Kept across opens: openTransport searches only while this is null, and waitForOpen resets it
     * to null on any failure so the next open searches again.
     */
    internal var accessory: UsbAccessory? = null

    private var parcelDescriptor: ParcelFileDescriptor? = null
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null
    private var readJob: Job? = null

    /**
     * Written by the read-loop coroutine and drained by readImpl, peekImpl and readRangeImpl on
     * the caller's thread.
     */
    private var buffer: BoundedBuffer<Byte> = BoundedBuffer()
    /**
     * Replaced on each successful open; onClose cancels whichever token is current.
     */
    private var cancelToken: CancellationToken = CancellationToken()

    companion object {
        // Android 9 and older get one extra attempt to open the accessory
        private val openRetryLimit: Int = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) 1 else 0
    }

    override val interfaceType: InterfaceType get() {
        return InterfaceType.Usb
    }

    /**
     * Identifier first, then model and serial only when present, so an accessory with a model but
     * no serial gives two entries.
     */
    override val deviceInfo: List<String> get() {
        val info = mutableListOf(identifier)
        accessory?.model?.let { info.add(it) }
        accessory?.serial?.let { info.add(it) }
        return info
    }

    override fun prepareOpen() {
        checkUsbService()
    }

    override fun openTransport(timeout: Int) {
        if (accessory == null) {
            accessory = findAccessory(this.identifier)
        }
    }

    override fun waitForOpen(timeout: Int) {
        accessory?.let { accessory ->
            try {
                val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

                val permissionRequester = UsbPermissionRequester(context)
                val permissionGranted = permissionRequester.requestPermission(accessory)

                if (!permissionGranted) {
                    throw StarIO10IllegalHostDeviceStateException(
                        StarIO10ErrorMessage.UsbUnavailable.getErrorMessage(),
                        StarIO10ErrorCode.UsbUnavailable
                    )
                }

                var parcel: ParcelFileDescriptor? = null
                // With openRetryLimit 1 this tries attempts 0 and 1 and sleeps 500 ms only after a
                // failed attempt 0; with 0 it makes a single attempt with no sleep.
                for (attempt in 0..openRetryLimit) {
                    parcel = usbManager.openAccessory(accessory)
                    if (parcel != null) {
                        break
                    }
                    if (attempt < openRetryLimit) {
                        Thread.sleep(500)
                    }
                }

                // A null parcel after every attempt ends the open with OpenFailed.
                val fd = parcel?.fileDescriptor
                    ?: throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.getErrorMessage())

                val input = FileInputStream(fd)
                val output = FileOutputStream(fd)
                parcelDescriptor = parcel
                inputStream = input
                outputStream = output

                // Each read loop gets a token of its own, so a loop of an earlier session still
                // ends when the port is reopened before that loop has seen its token cancelled.
                cancelToken = CancellationToken()
                startReadLoop(input, cancelToken)
            } catch (e: Exception) {
                this.accessory = null
                LogHelper.formatter.getLogger(this).log { LogHelper.formatter.formatException(e) }
                throw e
            }
        } ?: run {
            val exception =
                StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage())
            LogHelper.formatter.getLogger(this).log { LogHelper.formatter.formatException(exception) }
            throw exception
        }


    }

    override fun onClose() {
        cancelToken.cancel()
        // On Android 9 and older, a command is written while the read loop is still active
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // The status command is written only if the read job is still active after this 20 ms
            // pause; any write error is ignored so closing continues.
            Thread.sleep(20)
            if (readJob?.isActive == true) {
                try {
                    writeBytesImpl(MiscCommands.StatusBackCommands.create(), 0)
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
        // Streams are closed before the descriptor they share, then all three fields are cleared.
        inputStream?.close()
        outputStream?.close()
        parcelDescriptor?.close()
        parcelDescriptor = null
        inputStream = null
        outputStream = null
        // Drops unread bytes so they cannot be returned after a reopen.
        buffer.clear()
    }

    override fun writeBytesImpl(data: List<Byte>, timeout: Int) {
        val bytes = data.toByteArray()
        try {
            outputStream?.write(bytes, 0, bytes.size)
            LogHelper.formatter.getLogger(this).log { LogHelper.formatter.formatSentBytes(bytes) }
        } catch (e: Exception) {
            val exception =
                StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.getErrorMessage())
            LogHelper.formatter.getLogger(this).log { LogHelper.formatter.formatException(exception) }
            throw exception
        }
    }

    override fun readRangeImpl(range: Range<Int>): List<Byte> {
        return buffer.takeRange(range).toList()
    }

    /**
     * take removes bytes from the buffer, while peekImpl uses peek and leaves them in
     * place.
     */
    override fun readImpl(size: Int): List<Byte> {
        return buffer.take(size).toList()
    }

    override fun peekImpl(size: Int): List<Byte> {
        return buffer.peek(size).toList()
    }

    private fun startReadLoop(inputStream: FileInputStream, cancellationToken: CancellationToken) {
        // Each open creates a new scope; readJob is overwritten with the newest loop's job.
        val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        readJob = scope.launch {
            withContext(Dispatchers.IO) {
                // Cancellation is checked only between reads, so a read that blocks delays the
                // loop's exit until it returns.
                while (!cancellationToken.isCancelled()) {
                    try {
                        val tempBuffer = ByteArray(1024)
                        // Reads up to 1024 bytes; if 37 arrive, the slice 0 until 37 passes
                        // exactly those 37 bytes on, and -1 at end of stream passes nothing.
                        val bytesRead = inputStream.read(tempBuffer, 0, tempBuffer.size)
                        if (bytesRead >= 0) {
                            onDataReceived(tempBuffer.slice(0 until bytesRead).toByteArray())
                        }
                    } catch (e: Exception) {
                        // ignore
                    }
                    delay(10)
                }
            }
        }
    }

    /**
     * Appends received bytes to the end of the buffer, behind any bytes not yet read.
     */
    private fun onDataReceived(data: ByteArray) {
        buffer.addAll(data.toList())
        LogHelper.formatter.getLogger(this).log { LogHelper.formatter.formatReceivedBytes(data) }
    }

    private fun findAccessory(identifier: String): UsbAccessory {
        // A null result from discovery becomes a logged DeviceNotFound exception.
        return AccessoryDiscoveryManager.findAccessory(identifier, context) ?: run {
            val exception =
                StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.getErrorMessage())
            LogHelper.formatter.getLogger(this).log { LogHelper.formatter.formatException(exception) }
            throw exception
        }

    }

    /**
     * Fails early with UsbUnavailable when the system has no USB service.
     */
    private fun checkUsbService() {
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            val exception = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.getErrorMessage(),
                StarIO10ErrorCode.UsbUnavailable
            )
            LogHelper.formatter.getLogger(this).log { LogHelper.formatter.formatException(exception) }
            throw exception
        }
    }
}
