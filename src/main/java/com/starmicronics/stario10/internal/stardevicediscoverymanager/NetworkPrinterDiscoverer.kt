/*
 * Discovers Star printers on the local network over UDP. For each site-local IPv4 address of the
 * host, a coroutine on Dispatchers.IO repeatedly sends two discovery requests (protocol V4_0_0 and
 * V1_0_0) to port 22222 and parses each reply into NicInformation. The requests go either to that
 * subnet's broadcast address or to one given host. Replies flow through DiscoveryCallback:
 * findPrinter uses it to wait for one matching identifier, and runDiscovery uses it to turn
 * replies into StarPrinter objects for the public callback. Sending rounds stop only when the
 * CancellationToken is cancelled, and then onSearchFinished fires once for the whole scan.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.BroadcastCommands
import com.starmicronics.stario10.internal.commandparser.BroadcastParser
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.extension.getSubnetMask
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.detectByExModelName
import com.starmicronics.stario10.internal.printerspec.detectByModelName
import com.starmicronics.stario10.internal.printerspec.emulationOf
import com.starmicronics.stario10.internal.printerspec.isUnknownModel
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.MacAddressValidator
import com.starmicronics.stario10.internal.util.NetworkUtils
import com.starmicronics.stario10.internal.util.StopWatch
import com.starmicronics.stario10.internal.util.TextUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NetworkPrinterDiscoverer(
    context: Context,
) : DeviceDiscoveryManagerBase(context) {
    companion object {
        /**
         * After each pair of requests, a sender listens for replies until more than this many
         * milliseconds have passed, then sends again.
         */
        private const val responseTimeoutMs = 500

        /**
         * Find the printer matching the identifier. If not found, throw StarIO10NotFoundException.
         */
        @Throws(StarIO10NotFoundException::class)
        internal fun findPrinter(identifier: String, timeoutMs: Int): NicInformation {
            // Written by the scan coroutine on an IO thread and read by the calling thread once
            // the search finishes.
            var nicInformation: NicInformation? = null

            var isSearchFinished = false

            val cancellationToken = CancellationToken()
            // The send loop runs until this token is cancelled, so the timeout is what ends the
            // search when no reply matches.
            cancellationToken.cancelAfter(timeoutMs)

            // An IP identifier makes every sender unicast to that host; otherwise null selects the
            // broadcast address of each subnet.
            val remoteAddress = if (MacAddressValidator.IpAddressValidator.isValid(identifier)) {
                identifier
            } else {
                null
            }
            val normalizedTarget = TextUtils.normalizeMacAddress(identifier)

            val callback = object : DiscoveryCallback {
                override fun onPrinterFound(information: NicInformation) {
                    // A MAC comparison counts only when the identifier itself is a valid MAC,
                    // while the IP comparison is tried for any identifier; `and`/`or` do not
                    // short-circuit, so both sides are always evaluated.
                    if ((MacAddressValidator.isValid(identifier).and(normalizedTarget.compareTo(information.macAddress ?: "") == 0)) or
                        (normalizedTarget.compareTo(information.ipAddress ?: "") == 0)
                    ) {
                        // If several replies match before the senders notice cancellation, the
                        // last one is kept.
                        nicInformation = information

                        // Stop the search as soon as the printer is found.
                        cancellationToken.cancel()
                    }
                }

                override fun onSearchFinished() {
                    isSearchFinished = true
                }
            }

            startScanJob(callback, cancellationToken, remoteAddress)

            // Blocks the calling thread, polling every 10 ms. onSearchFinished arrives only after
            // the senders stop, so this lasts at least until the token is cancelled.
            while (!isSearchFinished) {
                Thread.sleep(10)
            }

            val foundInformation = nicInformation
            if (foundInformation == null) {
                val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorMessage)
                LogHelper.getLogger(this).error { LogHelper.describe(exception) }
                throw exception
            }

            return foundInformation
        }

        private fun startScanJob(callback: DiscoveryCallback, cancellationToken: CancellationToken, remoteAddress: String?) {
            // A fresh scope that is not tied to the caller's coroutine, so the scan outlives
            // nothing but its own job.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

            scope.launch {
                try {
                    val deferredList = mutableListOf<Deferred<Unit>>()

                    NetworkUtils.getSiteLocalAddresses().forEach {
                        // IPv6 addresses are skipped because the broadcast calculation works on
                        // four octets.
                        if(it !is Inet4Address) return@forEach

                        try {
                            val ipAddress = it.hostAddress ?: return@forEach
                            val subnetMask = it.getSubnetMask() ?: return@forEach

                            // Even with a remoteAddress, each local IPv4 address still starts its
                            // own sender, and all of them target that one host.
                            val broadcastAddress = remoteAddress ?: computeBroadcastAddress(ipAddress, subnetMask) ?: return@forEach

                            // One async per address lets subnets be probed in parallel.
                            async {
                                sendDiscoveryPackets(broadcastAddress, callback, cancellationToken)
                            }.also { deferred ->
                                deferredList.add(deferred)
                            }
                        } catch (e: StarIO10IllegalHostDeviceStateException) {
                            // skip this address
                        }
                    }

                    // Waiting for every sender here delays onSearchFinished until all of them have
                    // stopped.
                    deferredList.forEach { deferred ->
                        deferred.await()
                    }
                }
                catch (e: Exception) {
                    // Any other exception, including StarIO10UnknownException from
                    // computeBroadcastAddress, ends the address loop and is only printed.
                    e.printStackTrace()
                }

                // Runs whether or not the block above threw, so a polling waiter is always
                // released.
                callback.onSearchFinished()
            }
        }

        private fun sendDiscoveryPackets(remoteAddress: String, callback: DiscoveryCallback, cancellationToken: CancellationToken) {
            val parser = BroadcastParser()

            val requestArray = BroadcastCommands.BroadcastRequestBuilder.buildRequest(
                BroadcastCommands.ProtocolVersion.V4_0_0
            )
            val requestArrayOld = BroadcastCommands.BroadcastRequestBuilder.buildRequest(
                BroadcastCommands.ProtocolVersion.V1_0_0
            )

            val address = InetAddress.getByName(remoteAddress)

            // A single socket on an ephemeral port both sends the requests and receives the
            // replies; it is closed after the rounds end.
            val socket = DatagramSocket()
            val stopWatch = StopWatch()

            // Each round resends both requests, so a printer that answers every round is reported
            // again every round.
            do {
                try {
                    // discover v4.0.0 printer
                    socket.send(DatagramPacket(requestArray.toByteArray(), requestArray.size, address, 22222))

                    // Short pause between the two requests.
                    Thread.sleep(10)

                    // discover old printer(v1.0.0)
                    socket.send(DatagramPacket(requestArrayOld.toByteArray(), requestArrayOld.size, address, 22222))


                    // Starts the listening window for this round.
                    stopWatch.restart()
                    while (true) {
                        val buffer = ByteArray(1024)
                        val packet = DatagramPacket(buffer, buffer.count())
                        // The 10 ms receive timeout makes receive throw when idle, so the window
                        // and cancellation are rechecked about every 10 ms.
                        socket.soTimeout = 10

                        // With the 500 ms window, one round lasts roughly half a second plus the
                        // two sends and a pause of 10 ms.
                        if (responseTimeoutMs < stopWatch.elapsedMillis || cancellationToken.isCancelled()) {
                            break
                        }

                        try {
                            socket.receive(packet)

                            val data = packet.data
                            // The buffer is always 1024 bytes, so only the first packet.length
                            // bytes are real reply data.
                            val result = parser.parse(data.toList(), packet.length)

                            if (result.status() == ParseStatus.Success) {
                                // The parser object is reused across packets, and its information
                                // is read only after a successful parse.
                                callback.onPrinterFound(parser.getInformation())
                            }
                        } catch (e: Exception) {
                            // ignored
                        }
                    }

                } catch (e: Exception) {
                    // ignored
                }
            } while (!cancellationToken.isCancelled())

            socket.close()
        }

        private fun computeBroadcastAddress(ipAddress: String, subnetMask: String): String? {
            if (!(MacAddressValidator.IpAddressValidator.isValid(ipAddress) && MacAddressValidator.IpAddressValidator.isValid(subnetMask))) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                LogHelper.getLogger(this).error { LogHelper.describe(exception) }
                throw exception
            }

            val result = ByteArray(4)
            val ipNumber = ipAddress.split('.')
            val subnetMaskArray = subnetMask.split('.')

            // Set all host bits of the address to get the subnet's broadcast address.
            (0 until 4).forEach {
                // Per octet: 192 or inv(255) keeps 192 after toByte, and 20 or inv(0) is -1, which
                // as a byte is 255.
                result[it] = (ipNumber[it].toInt() or subnetMaskArray[it].toInt().inv()).toByte()
            }

            return InetAddress.getByAddress(result).hostAddress
        }
    }

    /**
     * Throws StarIO10IllegalHostDeviceStateException with NetworkUnavailable when the host has no
     * site-local address; otherwise it does nothing.
     */
    override fun releaseDiscoveryResources() {
        if (!NetworkUtils.hasSiteLocalAddress()) {
            val exception = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.NetworkUnavailable.errorMessage,
                StarIO10ErrorCode.NetworkUnavailable)

            LogHelper.getLogger(this).error { LogHelper.describe(exception) }
            throw exception
        }
    }

    /**
     * Passed to startScanJob by runDiscovery; while it is null, every local subnet receives a
     * broadcast.
     */
    private var remoteAddress: String? = null

    /**
     * Convert NicInformation to StarPrinter instance.
     */
    private fun createPrinter(information: NicInformation): StarPrinter? {
        // A reply without a MAC address yields no printer, because the MAC is used as the LAN
        // connection identifier.
        val macAddress = information.macAddress ?: return null

        val connectionSettings = StarConnectionSettings(InterfaceType.Lan, macAddress)

        val printerInformation = StarPrinterInformation().apply {
            nicInformation = information
            connectionIdentifier.macAddress = information.macAddress

            // Detection uses the device model name first and falls back to the extended name only
            // when the model is unknown.
            var profile = detectByModelName(PrinterProfile.Companion, information.deviceModel ?: "")
            if (profile.model.isUnknownModel()) {
                profile = detectByExModelName(PrinterProfile.Companion, information.nameDetail ?: "")
            }

            modelDetectionInformation = profile
            model = profile.model

            // The emulation follows from the detected model, so an unknown model leads to whatever
            // emulationOf returns for it.
            emulation = model.emulationOf()
        }

        return StarPrinter(printerInformation, connectionSettings, context)
    }

    override suspend fun runDiscovery(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken) {
        // Launching in the caller's context moves callback delivery off the IO threads and into
        // the caller's coroutine.
        val coroutineScope = CoroutineScope(coroutineContext) // Subcontext of caller coroutine.

        var isFinished = false

        startScanJob(
            object : DiscoveryCallback {
                override fun onPrinterFound(information: NicInformation) {
                    // Conversion runs on the IO thread that received the reply, and only the
                    // public callback is dispatched.
                    val printer = createPrinter(information)
                    if (printer != null) {
                        coroutineScope.launch {
                            callback.onPrinterFound(printer)
                        }
                    }
                }

                override fun onSearchFinished() {
                    coroutineScope.launch {
                        callback.onDiscoveryFinished()

                        // Set only after onDiscoveryFinished returns, so runDiscovery never
                        // returns before that callback has completed.
                        isFinished = true
                    }
                }
            },
            cancellationToken,
            remoteAddress
        )

        // Suspends instead of blocking, unlike the wait in findPrinter.
        while (!isFinished) {
            delay(10)
        }
    }

    /**
     * Called from IO coroutines, possibly from several senders at once, so implementations see
     * concurrent onPrinterFound calls.
     */
    interface DiscoveryCallback {
        fun onPrinterFound(information: NicInformation)

        fun onSearchFinished()
    }
}
