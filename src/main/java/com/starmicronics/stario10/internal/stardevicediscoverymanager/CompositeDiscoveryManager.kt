/*
 * Runs several discovery managers as one and reports a single completion. A first loop starts
 * every inner manager, retrying failed starts every 10 ms until all have started or the token is
 * cancelled. A second loop then polls until each started manager has signalled completion, which
 * its MergedCallback records by removing it from startedManagers under the shared lock. On
 * cancellation, each started manager is stopped once, and found printers pass straight through to
 * the caller's callback.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.internal.util.CancellationToken
import kotlinx.coroutines.delay

internal class CompositeDiscoveryManager(private val managers: List<StarDeviceDiscoveryManager>, context: Context) : DeviceDiscoveryManagerBase(context) {
    /**
     * Guards startedManagers, which both this coroutine and the inner managers' completion
     * callbacks change.
     */
    private val lock = Any()

    override fun releaseDiscoveryResources() {
        managers.forEach {
            if (it is DeviceDiscoveryManagerBase) {
                it.releaseDiscoveryResources()
            }
        }
    }

    override suspend fun runDiscovery(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken) {
        var stopped = false

        val pendingManagers = managers.toMutableList()
        val startedManagers = mutableListOf<StarDeviceDiscoveryManager>()

        while (true) {
            // NOTE: Discovery is complete when all inner managers report they're done.

            if (cancellationToken.isCancelled()) {
                break
            }

            // Iterates over a copy because managers that start successfully are removed from
            // pendingManagers inside the loop.
            pendingManagers.toList().forEach {
                // The callback and discoveryTime are set before starting, so the inner manager
                // reports into this composite and uses the same discoveryTime.
                it.callback = MergedCallback(callback, this, startedManagers, it)
                it.discoveryTime = this.discoveryTime

                try {
                    it.startDiscovery()

                    synchronized(lock) {
                        startedManagers.add(it)
                    }

                    pendingManagers.remove(it)
                } catch (e: Exception) {
                    // Failures on start are ignored; the manager stays pending and is retried on the next pass.
                }
            }

            if (pendingManagers.isEmpty()) {
                break
            }

            delay(10L)
        }

        // This loop also runs after cancellation ends the first loop, so managers that already
        // started still get stopped; the stopped flag limits stopDiscovery to one call per
        // manager.
        while (true) {
            if (startedManagers.isEmpty()) {
                break
            }

            if (cancellationToken.isCancelled() && stopped == false) {
                synchronized(lock) {
                    startedManagers.forEach {
                        it.stopDiscovery()
                    }

                    stopped = true
                }
            }

            delay(10L)
        }

        callback.onDiscoveryFinished()
    }

    private class MergedCallback(
        private val callback: StarDeviceDiscoveryManager.Callback,
        private val composite: CompositeDiscoveryManager,
        private val startedManagers: MutableList<StarDeviceDiscoveryManager>,
        private val manager: StarDeviceDiscoveryManager
    ) : StarDeviceDiscoveryManager.Callback {
        override fun onDiscoveryFinished() {
            synchronized(composite.lock) {
                startedManagers.remove(manager)
            }
        }

        override fun onPrinterFound(printer: StarPrinter) {
            callback.onPrinterFound(printer)
        }
    }
}
