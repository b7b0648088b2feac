/*
 * Opens and runs a raw TCP connection to a LAN printer. The identifier is resolved to a
 * NicInformation by network discovery, and waitForOpen connects a Socket to that IP at the given
 * port. waitForOpen also starts a background reader that polls the socket and appends incoming
 * bytes to a BoundedBuffer. Read, peek and range calls only consume that buffer, never the socket.
 * Writes go straight to the socket in 1024-byte chunks, all within one timeout. openTransport must
 * run before waitForOpen, since waitForOpen fails with OpenFailed while printerInfo is null.
 */
package com.starmicronics.stario10.internal.rawport

import android.system.ErrnoException
import android.system.OsConstants
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.stardevicediscoverymanager.NetworkPrinterDiscoverer
import com.starmicronics.stario10.internal.util.AddressValidator
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.NetworkUtils
import com.starmicronics.stario10.internal.util.StopWatch
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * port is the TCP port that waitForOpen connects to on the discovered IP address.
 */
internal class LanRawPort(
    identifier: String,
    private val port: Int = 9100
) : BaseRawPort(identifier) {
    override val interfaceType: InterfaceType
        get() = InterfaceType.Lan

    /**
     * Once set, openTransport skips discovery, so every later open reuses this address.
     */
    var printerInfo: NicInformation? = null

    override fun openTransport(timeout: Int) {
        val info = printerInfo
        if (info == null) {
            printerInfo = discoverDevice(identifier, timeout)
        }
    }

    override val deviceInfo: List<String>
        get() {
            val list = mutableListOf<String>()
            list.add(identifier)
            // The IP and MAC are added only as a pair: if either is missing, the list holds just
            // the identifier.
            if (printerInfo?.ipAddress != null && printerInfo?.macAddress != null) {
                printerInfo?.ipAddress?.let { list.add(it) }
                printerInfo?.macAddress?.let { list.add(it) }
            }

            return list
        }

    override val name: String
        get() {
            val info = printerInfo
            // Before discovery has succeeded there is no address, so the name is an empty string.
            return info?.ipAddress ?: ""
        }

    override fun prepareOpen() {
        checkNetworkAvailable()
    }

    /**
     * Order matters here: flush and half-close the output, then drain input, and only then stop
     * the reader. Any exception in this first block skips the rest of it, but the closes below
     * still run.
     */
    override fun onClose() {
        try {
            val outStream = socket?.outputStream
            outStream?.flush()

            try {
                socket?.shutdownOutput()
            } catch (_: Exception) {}

            // Drain remaining incoming bytes before socket teardown
            while (readImpl(1024).isNotEmpty()) {
                Thread.sleep(10)
            }

            socket?.shutdownInput()
        } catch (_: Exception) {}

        // Cancelling makes the reader loop exit at its next token check, because its blocking
        // reads wake every 10 ms.
        cancelToken.cancel()

        try {
            socket?.inputStream?.close()
        } catch (_: Exception) {}

        try {
            socket?.outputStream?.close()
        } catch (_: Exception) {}

        try {
            socket?.close()
        } catch (_: Exception) {}

        // With socket null, a later writeBytesImpl fails as an unexpected state until waitForOpen
        // connects again.
        socket = null
        receiveBuffer.clear()
    }

    /**
     * The timeout is one budget for the whole write. For example, 2500 bytes go as chunks of 1024,
     * 1024 and 452, and each wait gets only the time left over from earlier chunks.
     */
    override fun writeBytesImpl(data: List<Byte>, timeout: Int) {
        val stopWatch = StopWatch()
        stopWatch.startIfStopped()

        val socket = socket
        if (socket == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
            LogHelper.logger(this).log { LogHelper.exceptionMessage(e) }
            throw e
        }

        val sendSize = 1024

        try {
            var offset = 0
            val byteData = data.toByteArray()
            while (offset < data.size) {
                val length = minOf(sendSize, data.size - offset)
                val bytes = byteData.copyOfRange(offset, offset + length)

                val executor = Executors.newSingleThreadExecutor()
                val future = executor.submit {
                    val os = socket.getOutputStream()
                    os.write(bytes, 0, length)
                    // offset is advanced inside the task, so the loop depends on future.get
                    // returning only after this chunk is written.
                    offset += length
                }
                try {
                    future.get(timeout - stopWatch.elapsedMillis, TimeUnit.MILLISECONDS)
                } catch (_: TimeoutException) {
                    future.cancel(true)
                    // The timeout, and any other failure in the loop, is rethrown below as
                    // WriteFailed.
                    throw StarIO10Exception("")
                } finally {
                    executor.shutdownNow()
                }
                LogHelper.logger(this).log {
                    LogHelper.sentDataMessage(bytes)
                }
            }
        } catch (_: Exception) {
            val e = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.message)
            LogHelper.logger(this).log { LogHelper.exceptionMessage(e) }
            throw e
        }
    }

    override fun readImpl(size: Int): List<Byte> {
        // take removes the bytes it returns, while peek in peekImpl leaves them in the
        // buffer.
        return receiveBuffer.take(size).toList()
    }

    override fun peekImpl(size: Int): List<Byte> {
        return receiveBuffer.peek(size).toList()
    }

    private var socket: Socket? = null
    private val receiveBuffer = BoundedBuffer<Byte>()
    private var cancelToken = CancellationToken()

    /**
     * The 10 ms socket timeout makes read return regularly, so the token is checked even when the
     * printer is silent. A result of -1 at end of stream is ignored, so the loop ends only when
     * the token is cancelled.
     */
    private fun startReader(s: Socket, cancellationToken: CancellationToken) {
        val supervisor = SupervisorJob()
        val scope = CoroutineScope(Dispatchers.Default + supervisor)
        s.setSoTimeout(10)
        scope.launch {
            withContext(Dispatchers.IO) {
                while (true) {
                    if (cancellationToken.isCancelled()) break
                    try {
                        val buf = ByteArray(1024)
                        val n = s.inputStream.read(buf, 0, buf.size)
                        if (n >= 0) appendReceived(buf.copyOfRange(0, n))
                    } catch(_: Exception) {
                        // timeout or error, continue to next iteration
                    }
                    delay(10)
                }
            }
        }
    }

    /**
     * Called from the reader coroutine, so the buffer is filled on an IO thread while callers
     * consume it from elsewhere.
     */
    private fun appendReceived(data: ByteArray) {
        receiveBuffer.addAll(data.toList())
        LogHelper.logger(this).log { LogHelper.receivedDataMessage(data) }
    }

    /**
     * The connect timeout is whatever remains of timeout after the null check. With 3000 ms and 2
     * ms elapsed, connect gets 2998.
     */
    override fun waitForOpen(timeout: Int) {
        val stopWatch = StopWatch()
        stopWatch.startIfStopped()

        val info = printerInfo
        if (info == null) {
            val e = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
            LogHelper.logger(this).log { LogHelper.exceptionMessage(e) }
            throw e
        }

        try {
            val address = InetSocketAddress(info.ipAddress, port)
            val s = Socket()
            val elapsed = stopWatch.elapsedMillis
            s.connect(address, timeout - elapsed.toInt())
            socket = s
            // Each reader gets a token of its own; onClose cancels it, so a reader of an earlier
            // connection still exits when the port is reopened before that reader has checked.
            cancelToken = CancellationToken()
            startReader(s, cancelToken)
        } catch (exception: Exception) {
            val cause = exception.cause

            // A refused connection (ECONNREFUSED) is reported as the device being used by another
            // host. Every other failure is reported as OpenFailed.
            val e = if (cause is ErrnoException && cause.errno == OsConstants.ECONNREFUSED) {
                StarIO10InUseException(StarIO10ErrorMessage.TheDeviceIsInUseByAnotherHost.message)
            } else {
                StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message)
            }
            LogHelper.logger(this).log { LogHelper.exceptionMessage(e) }
            throw e
        }
    }

    override fun readRangeImpl(range: Range<Int>): List<Byte> {
        // Like readImpl, this removes the returned bytes from the buffer.
        return receiveBuffer.takeRange(range).toList()
    }

    /**
     * Unless the identifier is the first-found one, it must be a MAC or IP address. Anything else
     * fails with InvalidIdentifier before any network search.
     */
    private fun discoverDevice(identifier: String, timeout: Int): NicInformation {
        // Skip check if it's FirstFound
        if (!isFirstFoundDevice(identifier)) {
            if (!AddressValidator.isMacAddress(identifier) && !AddressValidator.isIpAddress(identifier)) {
                val e = StarIO10ArgumentException(StarIO10ErrorMessage.InvalidIdentifier.message)
                LogHelper.logger(this).log { LogHelper.exceptionMessage(e) }
                throw e
            }
        }

        return NetworkPrinterDiscoverer.findPrinter(identifier, timeout)
    }

    private fun checkNetworkAvailable() {
        // Without a site-local address on this device, opening fails early with
        // NetworkUnavailable.
        if (!NetworkUtils.hasSiteLocalAddress()) {
            val e = StarIO10IllegalHostDeviceStateException(StarIO10ErrorMessage.NetworkUnavailable.message, StarIO10ErrorCode.NetworkUnavailable)
            LogHelper.logger(this).log { LogHelper.exceptionMessage(e) }
            throw e
        }
    }
}
