// Stand-in for the device side of the Bluetooth and USB printers in HostDevices: Robolectric shadows that join
// each connection the library opens to the one stand-in printer (stubs/printer/StandInPrinter.java), through its
// device data port (PRINTER_DEVICE_PORT), so the library's own Bluetooth and USB ports run unchanged. They are
// registered for every run in robolectric.properties.
package com.starmicronics.stario10

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowUsbRequest
import java.io.File
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread

/** A new connection to the stand-in printer's device data port. */
internal fun connectDevicePort(): Socket =
    Socket(System.getenv("PRINTER_ADDRESS"), System.getenv("PRINTER_DEVICE_PORT").toInt()).apply { tcpNoDelay = true }

/** The bonded printer hands out a new SPP socket for each connection (Robolectric's device has one shared socket). */
@Implements(BluetoothDevice::class)
class SppDeviceShadow : ShadowBluetoothDevice() {
    /**
     * The uuid is ignored here, whereas Android uses it to find the printer's channel when the
     * socket connects.
     */
    @Implementation
    fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java)
}

/** An SPP socket whose connection is one to the stand-in printer. */
@Implements(BluetoothSocket::class)
class SppSocketShadow : ShadowBluetoothSocket() {
    @Volatile private var printer: Socket? = null

    @Implementation
    override fun connect() {
        printer = connectDevicePort()
    }

    @Implementation
    override fun isConnected() = printer?.isClosed == false

    @Implementation
    override fun getInputStream() = printer?.getInputStream() ?: throw IOException("not connected")

    @Implementation
    override fun getOutputStream() = printer?.getOutputStream() ?: throw IOException("not connected")

    @Implementation
    override fun close() {
        printer?.close()
    }
}

/** Opens the accessory as a pseudo-terminal that socat joins to the stand-in printer. */
@Implements(UsbManager::class)
class AccessoryManagerShadow : ShadowUsbManager() {
    @Implementation
    override fun openAccessory(accessory: UsbAccessory): ParcelFileDescriptor {
        val pty = File.createTempFile("accessory", ".pty").apply { delete() }
        val socat = ProcessBuilder(
            "socat", "PTY,link=$pty,rawer,wait-slave",
            "TCP:${System.getenv("PRINTER_ADDRESS")}:${System.getenv("PRINTER_DEVICE_PORT")}",
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        while (!pty.exists() && socat.isAlive) Thread.sleep(10)
        return ParcelFileDescriptor.open(pty, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}

/**
 * The USB device's connection: its requests' transfers go to and from the stand-in printer. An OUT request
 * completes once its bytes are sent, an IN request once bytes have come; [requestWait] hands back completed ones.
 */
@Implements(UsbDeviceConnection::class)
class UsbConnectionShadow : ShadowUsbDeviceConnection() {
    private val connection = lazy { connectDevicePort().also { thread(isDaemon = true) { receive(it) } } }
    private val printer by connection
    private val completed = LinkedBlockingQueue<UsbRequest>()
    private val received = ArrayDeque<Byte>()
    private var pending: Pair<UsbRequest, ByteBuffer>? = null

    private fun receive(socket: Socket) {
        val chunk = ByteArray(4096)
        try {
            while (true) {
                val n = socket.getInputStream().read(chunk)
                if (n < 0) break
                synchronized(this) {
                    received.addAll(chunk.take(n))
                    fill()
                }
            }
        } catch (e: IOException) {
        }
    }

    /** Completes the pending IN request with what has come. */
    private fun fill() {
        val (request, buffer) = pending ?: return
        if (received.isEmpty()) return
        while (buffer.hasRemaining() && received.isNotEmpty()) buffer.put(received.removeFirst())
        pending = null
        completed.add(request)
    }

    fun send(request: UsbRequest, buffer: ByteBuffer) {
        printer.getOutputStream().write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
        buffer.position(buffer.limit())
        completed.add(request)
    }

    @Synchronized
    fun read(request: UsbRequest, buffer: ByteBuffer) {
        printer // connects and starts receiving
        pending = request to buffer
        fill()
    }

    @Synchronized
    fun cancel(request: UsbRequest) {
        if (pending?.first == request) pending = null
    }

    /**
     * This waits until some request completes and never returns null, unlike Android, which
     * returns null when an error occurs.
     */
    @Implementation
    override fun requestWait(): UsbRequest = completed.take()

    @Implementation
    override fun requestWait(timeout: Long): UsbRequest =
        completed.poll(timeout, TimeUnit.MILLISECONDS) ?: throw TimeoutException()

    @Implementation
    fun close() {
        if (connection.isInitialized()) printer.close()
    }
}

/** A bulk transfer request on the USB device's connection ([UsbConnectionShadow]). */
@Implements(UsbRequest::class)
class UsbRequestShadow : ShadowUsbRequest() {
    @RealObject private lateinit var request: UsbRequest
    private lateinit var connection: UsbConnectionShadow
    private var out = false

    @Implementation
    override fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean {
        this.connection = Shadow.extract(connection)
        out = endpoint.direction == UsbConstants.USB_DIR_OUT
        return true
    }

    /**
     * This always reports success, unlike Android, which returns false when the request cannot be
     * queued.
     */
    @Implementation
    override fun queue(buffer: ByteBuffer): Boolean {
        if (out) connection.send(request, buffer) else connection.read(request, buffer)
        return true
    }

    @Implementation
    fun cancel(): Boolean {
        connection.cancel(request)
        return true
    }

    /**
     * This does nothing, unlike Android, whose close releases the request's resources.
     */
    @Implementation
    override fun close() {
    }
}
