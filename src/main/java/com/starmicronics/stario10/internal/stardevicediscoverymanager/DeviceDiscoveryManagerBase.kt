/*
 * Runs a printer search whose transport-specific work comes from a subclass through runDiscovery
 * and releaseDiscoveryResources. prepare frees the previous run's resources and empties the found
 * list. runAsync hands runDiscovery an inner callback that records each new printer under a lock
 * and then posts it to the user's callback on the main dispatcher. stopDiscovery calls stop under
 * the same lock, so stopping cannot interleave with a printer being checked and recorded.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.util.BoundedBuffer
import com.starmicronics.stario10.internal.util.CancellableTask
import com.starmicronics.stario10.internal.util.CancellationToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal abstract class DeviceDiscoveryManagerBase(val context: Context) : CancellableTask(),
    StarDeviceDiscoveryManager {

    override var callback: StarDeviceDiscoveryManager.Callback? = null

    /**
     * Has no storage of its own; it reads and writes timeLimit inherited from CancellableTask.
     */
    override var discoveryTime: Int
        get() = timeLimit
        set(value) {
            timeLimit = value
        }

    companion object DeviceIdentifierMatcher {
        fun isFirstFoundDevice(identifier: String?): Boolean {
            // compareTo returning 0 means exact string equality with FIRST_FOUND_DEVICE; a null
            // identifier is turned into an empty string first, so the comparison never receives
            // null.
            return StarConnectionSettings.FIRST_FOUND_DEVICE.compareTo(identifier.orEmpty()) == 0
        }
    }

    /**
     * Makes the duplicate check and the add in onPrinterFound one atomic step, and serializes that
     * step with stop().
     */
    private val lock = Any()
    private val foundPrinters = BoundedBuffer<StarPrinter>()

    /**
     * Each read takes a fresh peekAll, so containsPrinter sees the buffer as it is at that moment.
     */
    private val foundPrintersSnapshot
        get() = foundPrinters.peekAll()

    private fun notifyDiscoveryFinished() {

        if (callback != null) {
            LogHelper.of(this).debug {
                LogHelper.callMessage()
            }
        }

        callback?.onDiscoveryFinished()
    }

    private fun dispatchPrinterFound(printer: StarPrinter) {

        if (callback != null) {
            LogHelper.of(this).debug {
                LogHelper.callMessageWithArguments(printer)
            }
        }

        callback?.onPrinterFound(printer)
    }

    // A printer counts as already found when another one shares its connection identifier.
    private fun containsPrinter(printer: StarPrinter): Boolean {
        return foundPrintersSnapshot.any {
            it.connectionSettings.identifier == printer.connectionSettings.identifier
        }
    }

    abstract suspend fun runDiscovery(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken)

    abstract fun releaseDiscoveryResources()

    override fun prepare() {
        // Clearing here keeps printers from an earlier search from hiding the same printers in the
        // new one.
        releaseDiscoveryResources()
        foundPrinters.clear()
    }

    override suspend fun runAsync(cancellationToken: CancellationToken) {

        runDiscovery(
            callback = object : StarDeviceDiscoveryManager.Callback {

                override fun onPrinterFound(printer: StarPrinter) {
                    synchronized(lock) {
                        // Two reports with the same identifier produce one onPrinterFound, and a
                        // report that arrives after cancellation is dropped without being
                        // recorded.
                        if (containsPrinter(printer) || cancellationToken.isCancelled()) {
                            return
                        }

                        foundPrinters.add(printer)

                        // The printer is recorded at once, but delivery is launched on scope and
                        // switched to Main, so user code runs on the main thread whatever thread
                        // reported it.
                        scope.launch {
                            withContext(context = Dispatchers.Main) {
                                dispatchPrinterFound(printer = printer)
                            }
                        }
                    }
                }

                // Unlike found printers, the finish notice is not checked against cancellation.
                override fun onDiscoveryFinished() {
                    scope.launch {
                        withContext(context = Dispatchers.Main) {
                            notifyDiscoveryFinished()
                        }
                    }
                }
            }, cancellationToken = cancellationToken
        )
    }

    override fun startDiscovery() {

        LogHelper.of(this).debug {
            LogHelper.callMessage()
        }

        start()
    }

    override fun stopDiscovery() {

        LogHelper.of(this).debug {
            LogHelper.callMessage()
        }

        // Taking the lock lets an onPrinterFound already inside its check-and-add finish before
        // stop runs.
        synchronized(lock) {
            stop()
        }
    }
}
