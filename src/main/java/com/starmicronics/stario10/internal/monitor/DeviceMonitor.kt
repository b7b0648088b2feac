/*
 * Polls one printer port in a loop and hands the results to up to four status monitors, one per
 * delegate kind. Setting a delegate or the printer model rebuilds the affected monitors through
 * MonitorFactory; the model decides whether input-device and display monitors exist. Each cycle
 * runs under the shared mutex: pollDevices reads the status once if any monitor needs it, writes
 * the command bytes of all monitors in one go, then reads until each monitor has claimed its
 * response or the time budget runs out. A StarIO10Exception is passed to every delegate and to
 * listener, and the task is then stopped; port must be set before polling starts.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.CancellableTask
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.StopWatch
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Each poll cycle holds this caller-supplied mutex, so a cycle never interleaves with other code
 * that locks the same mutex.
 */
internal class DeviceMonitor(private val mutex: Mutex) : CancellableTask() {
    /**
     * Each monitor is null when its delegate is null, and it is skipped by collectMonitors.
     */
    private var printerMonitor: StatusMonitor? = null
    private var drawerMonitor: StatusMonitor? = null
    private var inputDeviceMonitor: StatusMonitor? = null
    private var displayMonitor: StatusMonitor? = null

    var port: PrinterPort? = null
    var listener: CommunicationErrorListener? = null

    /**
     * Assigning any value replaces the monitor with a new one, so the printer monitor forgets its
     * last status and reports every state again on the next poll.
     */
    var printerDelegate: PrinterDelegate? = null
        set(value) {
            field = value
            printerMonitor = MonitorFactory.createPrinterMonitor(value)
        }

    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            drawerMonitor = MonitorFactory.createDrawerMonitor(value)
        }

    /**
     * Built with the current printerModel; if the model is set later, its setter rebuilds this
     * monitor.
     */
    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            inputDeviceMonitor = MonitorFactory.createInputDeviceMonitor(value, printerModel)
        }

    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            displayMonitor = MonitorFactory.createDisplayMonitor(value, printerModel)
        }

    /**
     * Rebuilds all four monitors, not only the model-dependent ones, so a model change also resets
     * the printer monitor's change tracking.
     */
    var printerModel: StarPrinterModel = StarPrinterModel.Unknown
        set(value) {
            field = value
            printerMonitor = MonitorFactory.createPrinterMonitor(printerDelegate)
            drawerMonitor = MonitorFactory.createDrawerMonitor(drawerDelegate)
            inputDeviceMonitor = MonitorFactory.createInputDeviceMonitor(inputDeviceDelegate, value)
            displayMonitor = MonitorFactory.createDisplayMonitor(displayDelegate, value)
        }

    override fun prepare() {
    }

    fun startMonitoring() {
        start()
    }

    fun stopMonitoring() {
        stop()
    }

    override suspend fun runPollingLoop(
        cancellationToken: CancellationToken,
    ) {
        // Port is read once into a local, so reassigning port while the loop runs does not affect
        // it; without a port the loop logs and ends without polling.
        val safePort = port
        if (safePort == null) {
            LogHelper.getLogger(this).log { StarIO10ErrorMessage.unexpectedStateMessage }
            return
        }

        // One 10000 ms budget per cycle, shared by the status read, the write and the response
        // reads.
        val timeoutMilliseconds = 10000

        // Poll every 500 ms until cancelled
        while (!cancellationToken.isCancelled()) {
            mutex.withLock {
                pollDevices(
                    port = safePort,
                    timeLimitMilliseconds = timeoutMilliseconds,
                )
            }

            // The pause happens after the lock is released, so other holders of the mutex can run
            // between cycles.
            delay(500)
        }
    }

    private fun pollDevices(
        port: PrinterPort,
        timeLimitMilliseconds: Int,
    ) {
        // Elapsed time since the cycle began is subtracted from the budget before each step; e.g.
        // a status read taking 3000 ms leaves 7000 ms for the write.
        val timer = StopWatch()
        timer.startIfStopped()

        // Collect a list of possible monitors
        val monitors = collectMonitors()

        // If no monitors are present, we can finish early
        if (monitors.isEmpty()) {
            return
        }

        // Assemble a set of commands to be executed.
        val commands = ArrayList<Byte>()
        // One monitor asking for status is enough, and the status is fetched only once for all of
        // them.
        var shouldCheckStatus = false

        for (monitor in monitors) {
            shouldCheckStatus = shouldCheckStatus or monitor.requiresStatus()
            // Command bytes are joined in collectMonitors order into one write.
            commands.addAll(monitor.getCommandBytes())
        }

        // Run monitor actions for each possible error condition.
        try {
            if (shouldCheckStatus) {
                // Retrieve remaining time
                val remainingTimeoutMs = timeLimitMilliseconds - timer.elapsedMillis().toInt()

                // Check printer status
                val status = port.getStatus(remainingTimeoutMs)

                // Assign monitors to handle the interesting bits
                for (monitor in monitors) {
                    // Stops handing out the status as soon as the task is no longer running or
                    // active.
                    if (!isRunning() || !isActive()) {
                        return
                    }
                    monitor.onStatus(status)
                }
            } else {
                // With no status read, port.open() is called before any bytes are written.
                port.open()
            }

            // If there are no other commands to be executed, we can finish.
            if (commands.isEmpty()) {
                // For example, with only the printer monitor present there are no commands, so the
                // cycle ends after the status read.
                return
            }

            // Retrieve remaining time
            val remainingTimeoutMs = timeLimitMilliseconds - timer.elapsedMillis().toInt()

            // Write commands
            port.writeBytes(commands, remainingTimeoutMs)

            // Read all available response bytes
            val allResponseBytes = ArrayList<Byte>()
            // Every read is appended to one buffer, and each remaining monitor sees the whole
            // buffer from its start. The do-while reads at least once, even if the budget is
            // already spent, and ends when all monitors are done or elapsed time exceeds the
            // limit.
            val remainingMonitors: MutableList<StatusMonitor> = ArrayList()

            // Copy monitors datum that have not yet received a complete response
            remainingMonitors.addAll(monitors)

            // Attempt to assign command-like response bytes to monitors
            readresponse@ do {
                // Read available bytes
                allResponseBytes.addAll(port.readAvailableBytes(1024))

                // Scan the list of monitors to forward the bytes for parsing
                checkmonitors@ for (monitor in remainingMonitors.toTypedArray()) {
                    if (!isRunning() || !isActive()) {
                        // Leaves the read loop and ends the cycle normally, without reporting an
                        // error.
                        break@readresponse
                    }

                    // If the command has been executed, remove the monitor from the list.
                    if (monitor.consumeResponse(allResponseBytes)) {
                        // Removing here is allowed because the loop walks a copy made by
                        // toTypedArray.
                        remainingMonitors.remove(monitor)
                    }
                }
            } while (!remainingMonitors.isEmpty() && timeLimitMilliseconds >= timer.elapsedMillis())
        } catch (error: StarIO10Exception) {
            // Only StarIO10Exception is handled here; other exceptions propagate out of the
            // polling loop.
            printerCommunicationError(error)
            drawerCommunicationError(error)
            inputDeviceCommunicationError(error)
            displayCommunicationError(error)

            listener?.onCommunicationError(error)
            // Stops polling after the delegates and the listener have been told, so one failure
            // ends monitoring.
            stop()
        }
    }

    /**
     * The fixed order printer, drawer, input device, display decides both the command byte order
     * and the order in which monitors get status.
     */
    private fun collectMonitors(): List<StatusMonitor> {
        return arrayListOf(
            printerMonitor,
            drawerMonitor,
            inputDeviceMonitor,
            displayMonitor,
        ).filterNotNull()
    }

    /**
     * A trace is logged only when there is a delegate to notify.
     */
    private fun printerCommunicationError(error: StarIO10Exception) {
        if (printerDelegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        printerDelegate?.onCommunicationError(error)
    }

    private fun drawerCommunicationError(error: StarIO10Exception) {
        if (drawerDelegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        drawerDelegate?.onCommunicationError(error)
    }

    private fun inputDeviceCommunicationError(error: StarIO10Exception) {
        if (inputDeviceDelegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        inputDeviceDelegate?.onCommunicationError(error)
    }

    private fun displayCommunicationError(error: StarIO10Exception) {
        if (displayDelegate != null) {
            LogHelper.getLogger(this).log { LogHelper.traceMessage() }
        }
        displayDelegate?.onCommunicationError(error)
    }
}
