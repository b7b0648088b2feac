/*
 * Opens raw printer or device ports and keeps a process-wide registry of open ports, so a port
 * equal to one already listed is refused. openPort creates the port, opens it on a background
 * coroutine, registers it under the lock, and then prepares it. Each release method removes the
 * underlying raw port from the registry. Ports must be released, or later opens of the same device
 * fail as in use.
 */
package com.starmicronics.stario10.internal

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.RawPortFactory
import com.starmicronics.stario10.internal.rawport.TargetType
import com.starmicronics.stario10.internal.settingdeviceport.DevicePortChannel
import com.starmicronics.stario10.internal.util.StopWatch
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class PortManager {
    companion object {
        /**
         * Shared by all callers, and read or changed only while holding lock.
         */
        private val ports = mutableListOf<RawPort>()
        private val lock = ReentrantLock()

        fun openPort(interfaceType: InterfaceType, identifier: String, timeout: Int, context: Context, targetType: TargetType = TargetType.Print): RawPort {
            val stopWatch = StopWatch()
            stopWatch.startIfStopped()

            val port = RawPortFactory.create(interfaceType, identifier, context, targetType)

            var fault: Exception? = null

            val job = SupervisorJob()
            val scope = CoroutineScope(Dispatchers.Default + job)
            scope.launch {
                try {
                    // Each stage gets only what is left of the caller's budget: with timeout 5000
                    // and 200 ms already spent, open receives 4800.
                    port.open(timeout - stopWatch.elapsedMillis.toInt())
                } catch (e: Exception) {
                    fault = e
                    job.complete()
                    return@launch
                }
                try {
                    lock.withLock {
                        // The in-use check runs only after this port's own open succeeded. A
                        // duplicate then becomes a StarIO10InUseException in fault and is not
                        // added to ports.
                        if (isPortInUse(port)) {
                            val exception = StarIO10InUseException(StarIO10ErrorMessage.TheDeviceIsInUseByAnotherProcess.errorMessage)
                            LogHelper.getLogger(this).log { LogHelper.describeException(exception) }
                            fault = exception
                        } else {
                            ports.add(port)
                        }
                    }
                } catch (e: Exception) {
                    fault = e
                    job.complete()
                    return@launch
                }
                job.complete()
            }

            // Blocks the calling thread, polling every 10 ms, until job.complete() runs on any
            // exit path of the coroutine. Any stored fault is then rethrown on the caller's
            // thread.
            while (job.isActive) {
                Thread.sleep(10L)
            }
            fault?.let { throw it }

            // If prepare fails, the port is removed from the registry before rethrowing, so the
            // device can be opened again.
            try {
                port.prepare(timeout - stopWatch.elapsedMillis.toInt())
            } catch (e: Exception) {
                releasePort(port)
                throw e
            }

            return port
        }

        fun releasePrinterPort(port: PrinterPort) {
            PortManager.releasePort(port.rawPort)
        }

        fun releaseSettingDevicePort(port: DevicePortChannel) {
            PortManager.releasePort(port.rawPort)
        }

        fun releasePort(port: RawPort) {
            lock.withLock {
                ports.remove(port)
            }
        }

        private fun isPortInUse(port: RawPort): Boolean {
            return ports.any { it.isSamePort(port) }
        }
    }
}
