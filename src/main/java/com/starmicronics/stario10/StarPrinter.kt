package com.starmicronics.stario10

import android.content.Context
import android.os.Build
import com.starmicronics.stario10.internal.PortManager
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.autoswitchinterface.ConnectionIdentifier
import com.starmicronics.stario10.internal.autoswitchinterface.ConnectionIdentifierStore
import com.starmicronics.stario10.internal.command.ConfigArea
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.monitor.CommunicationErrorListener
import com.starmicronics.stario10.internal.monitor.DeviceMonitor
import com.starmicronics.stario10.internal.printercontrol.PrinterControlFactory
import com.starmicronics.stario10.internal.printercontrol.SpoolControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerport.PrinterPortFactory
import com.starmicronics.stario10.internal.printerspec.PrinterSessionFactory
import com.starmicronics.stario10.internal.printerspec.isGated
import com.starmicronics.stario10.internal.printerspec.isSupported
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.internal.starxpandcommand.StarXpandCommandParser
import com.starmicronics.stario10.internal.util.NetworkUtils
import com.starmicronics.stario10.internal.util.StopWatch
import com.starmicronics.stario10.internal.util.TextUtils
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Provides a printer class to use a Star printer.
 *
 * @property connectionSettings Connection settings to search and connect to the printer.
 * @property information The printer information about detailed printer specifications.
 */
class StarPrinter {
    /**
     * Callback for cash drawer status changes.
     */
    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            getMonitor().drawerDelegate = value
        }

    /**
     * Callback for printer event changes.
     */
    var printerDelegate: PrinterDelegate? = null
        set(value) {
            field = value
            getMonitor().printerDelegate = value
        }

    /**
     * Callback for customer display event changes.
     */
    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            getMonitor().displayDelegate = value
        }

    /**
     * Callback for input device status changes.
     */
    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            getMonitor().inputDeviceDelegate = value
        }

    var template: String? = null

    var information: StarPrinterInformation? = null
        private set

    // by default, timeouts are specified in ms
    var openTimeout: Int = 10000

    var getStatusTimeout: Int = 5000

    var printTimeout: Int = 30000

    var starConfigurationTimeout: Int = 90000

    val connectionSettings: StarConnectionSettings

    val context: Context

    /**
     * Every public call resets this at its start. After a call it holds only that call's detail,
     * set on an auto-switch open failure.
     */
    var errorDetail: StarIO10ErrorDetail = StarIO10ErrorDetail() // store only the last detail
        private set

    private var mutex: Mutex? = null

    private var printerSetting: StarPrinterSetting? = null

    private var port: PrinterPort? = null

    private var printerControl: SpoolControl? = null

    private var monitor: DeviceMonitor? = null

    private var opened: Boolean = false

    /**
     * Null until a port exists and the setting has at least one available function, so callers
     * cannot reach settings of an unopened printer.
     */
    val setting: StarPrinterSetting?
        get() {
            if (port == null) return null
            val currentSetting = printerSetting ?: return null
            return if (currentSetting.existsAvailableFunction()) printerSetting else null
        }

    private val coroutineJob: CompletableJob = SupervisorJob()

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + coroutineJob)

    /**
     * Creates an instance of StarPrinter with the connection settings.
     */
    constructor(connectionSettings: StarConnectionSettings, context: Context) {
        this.connectionSettings = connectionSettings
        this.context = context
    }

    constructor(
        information: StarPrinterInformation?,
        connectionSettings: StarConnectionSettings,
        context: Context,
    ) : this(connectionSettings, context) {
        this.information = information
    }

    /**
     * Returns a mutex to processing a command.
     */
    @Synchronized
    private fun getMutex(): Mutex {
        val current = mutex
        if (current == null) {
            val created = Mutex()
            mutex = created
            return created
        } else {
            return current
        }
    }

    /**
     * Returns a monitor to receiving events from the printer.
     */
    private fun getMonitor(): DeviceMonitor {
        // The monitor shares the command mutex, so its traffic never overlaps a command.
        val commandMutex = getMutex()
        val current = monitor
        if (current == null) {
            val created = DeviceMonitor(commandMutex)
            monitor = created
            return created
        } else {
            return current
        }
    }

    /**
     * Closes the connection to the printer.
     */
    fun closeAsync(): Deferred<Unit> {
        val entry = LogHelper.createEntry(this)
        entry.log { "closeAsync" }
        // Closing a printer that is not open does nothing and does not throw.
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (opened) {
                    internalClose()
                }
            }
        }
    }

    /**
     * Gets the printer configuration.
     * @return Default printer configuration.
     */
    fun getDefaultStarConfigurationAsync(): Deferred<String> {
        val entry = LogHelper.createEntry(this)
        entry.log { "getDefaultStarConfigurationAsync" }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (!opened) {
                    // Raise an exception if the printer is not opened.
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                return@withLock internalGetStarConfiguration(ConfigArea.Factory, null, starConfigurationTimeout)
            }
        }
    }

    /**
     * Gets the spool job status.
     * @param jobId Job ID of the target spool job.
     * @return Spool job status.
     */
    fun getSpoolJobStatusAsync(jobId: Int): Deferred<StarSpoolJobStatus> {
        val entry = LogHelper.createEntry(this)
        entry.log { "getSpoolJobStatusAsync jobId: $jobId" }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (!opened) {
                    // Raise an exception if the printer is not opened.
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                return@withLock internalGetSpoolJobStatus(jobId, getStatusTimeout)
            }
        }
    }

    /**
     * Gets the specified number of spool job statuses of the latest job,
     * and subsequent jobs in older.
     * @param size Size of list to be acquired.
     * @return Spool job statuses.
     */
    fun getSpoolJobStatusListAsync(size: Int): Deferred<List<StarSpoolJobStatus>> {
        val entry = LogHelper.createEntry(this)
        entry.log { "getSpoolJobStatusListAsync size: $size" }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (!opened) {
                    // Raise an exception if the printer is not opened.
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                return@withLock internalGetSpoolJobStatusList(size, getStatusTimeout)
            }
        }
    }

    /**
     * Gets the printer configuration.
     * @param starConfig Password used to read the configuration, or null.
     * @return Printer configuration.
     */
    fun getStarConfigurationAsync(starConfig: String? = null): Deferred<String> {
        val entry = LogHelper.createEntry(this)
        entry.log { "getStarConfigurationAsync" }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (!opened) {
                    // Raise an exception if the printer is not opened.
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                return@withLock internalGetStarConfiguration(ConfigArea.User, starConfig, starConfigurationTimeout)
            }
        }
    }

    /**
     * Gets the current printer status.
     * @return Printer status.
     */
    fun getStatusAsync(): Deferred<StarPrinterStatus> {
        val entry = LogHelper.createEntry(this)
        entry.log { "getStatusAsync" }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (!opened) {
                    // Raise an exception if the printer is not opened.
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                return@withLock internalGetStatus(getStatusTimeout)
            }
        }
    }

    /**
     * Opens the connection to the printer.
     */
    fun openAsync(): Deferred<Unit> {
        val entry = LogHelper.createEntry(this)
        entry.log { LogHelper.formatArguments(connectionSettings) }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                // Opening twice without closing throws, so a second open never replaces a live
                // port.
                if (opened) {
                    // Raise an exception if the printer is already opened
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                internalOpen(openTimeout)
            }
        }
    }

    /**
     * Sends a print command to the printer and prints a receipt by
     * the command.
     * @param command StarXpand command.
     */
    fun printAsync(command: String): Deferred<Unit> {
        val entry = LogHelper.createEntry(this)
        entry.log { "printAsync command: $command" }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (!opened) {
                    // Raise an exception if the printer is not opened.
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                // A missing information after a successful open throws the unknown exception
                // instead of rendering with no model or emulation.
                val information = information ?: run {
                    val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                val commandParser = StarXpandCommandParser(information.emulation, information.model)
                // The template property is read at render time, so changes to it apply to the next
                // print.
                val data = commandParser.render(command, template).toList()
                return@withLock internalPrint(data, printTimeout)
            }
        }
    }

    /**
     * Sends a print command to the printer as spool job and prints a receipt by
     * the command.
     * @param command StarXpand command.
     * @param starSpoolJobSettings Spool job settings.
     * @return Job ID of the print job.
     */
    fun printAsync(command: String, starSpoolJobSettings: StarSpoolJobSettings): Deferred<Int> {
        val entry = LogHelper.createEntry(this)
        entry.log { "printAsync command: $command" }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (!opened) {
                    // Raise an exception if the printer is not opened.
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                val information = information ?: run {
                    val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                val commandParser = StarXpandCommandParser(information.emulation, information.model)
                val data = commandParser.render(command, template).toList()
                return@withLock internalSpoolPrint(
                    data,
                    starSpoolJobSettings,
                    printTimeout,
                )
            }
        }
    }

    /**
     * Sends a print data to the printer and prints a receipt by
     * the data.
     * @param data Print data.
     */
    fun printRawDataAsync(data: List<Byte>): Deferred<Unit> {
        val entry = LogHelper.createEntry(this)
        entry.log { "printRawDataAsync data: $data" }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (!opened) {
                    // Raise an exception if the printer is not opened.
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                return@withLock internalPrint(data, printTimeout)
            }
        }
    }

    /**
     * Sets the printer configuration.
     * @param starConfiguration Printer configuration.
     * @return @see [StarConfigurationSetResult].
     */
    fun setStarConfigurationAsync(starConfiguration: String): Deferred<StarConfigurationSetResult> {
        val entry = LogHelper.createEntry(this)
        entry.log { "setStarConfigurationAsync" }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (!opened) {
                    // Raise an exception if the printer is not opened.
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.text)
                    val entry = LogHelper.createEntry(this)
                    entry.log { e.toString() }
                    throw e
                }
                return@withLock internalSetStarConfiguration(starConfiguration, starConfigurationTimeout)
            }
        }
    }

    override fun toString(): String {
        return "openTimeout : $openTimeout, getStatusTimeout : $getStatusTimeout, printTimeout : $printTimeout, connectionSettings : {$connectionSettings}, information : {$information}"
    }

    /**
     * Sends a print data to the printer.
     * @param data Print data.
     * @param timeout Timeout threshold in milliseconds to print the data.
     */
    private fun internalPrint(
        data: List<Byte>,
        timeout: Int,
    ) {
        val printerControl = printerControl
        if (printerControl == null) {
            // This should not happen.
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
            val entry = LogHelper.createEntry(this@StarPrinter)
            entry.log { e.toString() }
            throw e
        }
        printerControl.sendCommands(data, timeout)
    }

    /**
     * Sends a print data to the printer as a spool job and prints a receipt by the data.
     * @param data Print data.
     * @param starSpoolJobSettings Spool job settings.
     * @param timeout Timeout threshold in milliseconds to print the data.
     * @return The unique identifier of the printing job.
     */
    private fun internalSpoolPrint(
        data: List<Byte>,
        starSpoolJobSettings: StarSpoolJobSettings,
        timeout: Int,
    ): Int {
        val printerControl = printerControl
        if (printerControl == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
            val entry = LogHelper.createEntry(this@StarPrinter)
            entry.log { e.toString() }
            throw e
        }
        // The app label is used when a label resource exists, and the package name otherwise.
        val appInfo =
            if (context.applicationInfo.labelRes != 0) {
                context.getString(context.applicationInfo.labelRes)
            } else {
                context.applicationInfo.packageName
            }
        val hostModel = Build.MODEL
        // Joined without a separator, so release 14 gives "Android14".
        val os = "Android" + Build.VERSION.RELEASE
        // Only LAN jobs carry a host IP: the host's own address on the raw port's network.
        // Other interfaces send an empty string.
        val hostIp =
            if (connectionSettings.interfaceType == InterfaceType.Lan) {
                port?.rawPort?.identifier?.let { NetworkUtils.findLocalAddressFor(it) }.toString()
            } else {
                ""
            }
        val additionalInfo =
            SpoolJobAdditionalInfo(
                note = "",
                appInfo = appInfo,
                hostModel = hostModel,
                hostOS = os,
                hostIP = hostIp,
            )
        return printerControl.spoolJob(data, starSpoolJobSettings, additionalInfo, timeout)
    }

    /**
     * Gets the current printer status.
     * @return Printer status.
     */
    private fun internalGetStatus(timeout: Int): StarPrinterStatus {
        val port = port
        if (port == null) {
            // This should not happen.
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
            val entry = LogHelper.createEntry(this@StarPrinter)
            entry.log { e.toString() }
            throw e
        } else {
            return port.getStatus(timeout)
        }
    }

    /**
     * Gets the spool job status.
     * @param jobId Job ID of the target spool job.
     * @return Spool job status.
     */
    private fun internalGetSpoolJobStatus(
        jobId: Int,
        timeout: Int,
    ): StarSpoolJobStatus {
        val printerControl = printerControl
        if (printerControl == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
            val entry = LogHelper.createEntry(this@StarPrinter)
            entry.log { e.toString() }
            throw e
        }
        return printerControl.getSpoolJobStatus(jobId, timeout)
    }

    /**
     * Sets the printer configuration.
     * @param starConfig Printer configuration.
     * @return @see [StarConfigurationSetResult].
     */
    private fun internalSetStarConfiguration(
        starConfig: String,
        timeout: Int,
    ): StarConfigurationSetResult {
        val printerControl = printerControl
        if (printerControl == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
            val entry = LogHelper.createEntry(this@StarPrinter)
            entry.log { e.toString() }
            throw e
        }
        return printerControl.sendStarConfig(starConfig, timeout)
    }

    /**
     * Gets the printer configuration.
     * @return Printer configuration.
     */
    private fun internalGetStarConfiguration(
        area: ConfigArea,
        password: String?,
        timeout: Int,
    ): String {
        val printerControl = printerControl
        if (printerControl == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
            val entry = LogHelper.createEntry(this@StarPrinter)
            entry.log { e.toString() }
            throw e
        }
        return printerControl.getPassword(area, password, timeout)
    }

    /**
     * Gets the specified number of spool job statuses of the latest job,
     * and subsequent jobs in older.
     * @param size Size of list to be acquired.
     * @return List of spool job status.
     */
    private fun internalGetSpoolJobStatusList(
        size: Int,
        timeout: Int,
    ): List<StarSpoolJobStatus> {
        val printerControl = printerControl
        if (printerControl == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
            val entry = LogHelper.createEntry(this@StarPrinter)
            entry.log { e.toString() }
            throw e
        }
        return printerControl.getSpoolJobStatuses(size, timeout)
    }

    /**
     * Gets the identifier of the connection from connection settings and information.
     * @return Identifier of the connection
     */
    private fun getStoredConnectionIdentifier(context: Context): ConnectionIdentifier? {
        // A stored identifier keyed by the information's identifier is preferred. Otherwise one is
        // built from the settings, normalized, and looked up in the store, which may still return
        // null.
        val connectionIdentifier =
            information?.let {
                ConnectionIdentifierStore.findMatchingIdentifier(it.connectionIdentifier, context)
            }
        if (connectionIdentifier != null) {
            return connectionIdentifier
        }
        // if no stored identifier found
        // construct new identifier using the identifier defined in connection settings
        val identifier = ConnectionIdentifier()
        when (connectionSettings.interfaceType) {
            InterfaceType.Usb -> {
                identifier.usbSerialNumber = connectionSettings.identifier
            }
            InterfaceType.Lan -> {
                identifier.macAddress = connectionSettings.identifier
            }
            InterfaceType.Bluetooth -> {
                identifier.bluetoothAddress = connectionSettings.identifier
            }
            else -> {
                val e = StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.text)
                val entry = LogHelper.createEntry(this@StarPrinter)
                entry.log { e.toString() }
                throw e
            }
        }
        identifier.specifiedIdentifier = connectionSettings.identifier

        identifier.normalizeAddresses()
        return ConnectionIdentifierStore.findMatchingIdentifier(identifier, context)
    }

    /**
     * Opens a port which corresponds to the given interface by automatically switching between possible interfaces according to the printer configuration.
     * @param baseInterfaceType Base interface type.
     * @param baseIdentifier Identifier which is used to connect on the given base interface.
     * @param connectionIdentifier Reference to the connection identifier.
     * @param context Application context.
     * @return Established port.
     */
    @Suppress("ComplexMethod", "ThrowsCount")
    private fun openRawPortWithAutoSwitchInterface(
        baseInterfaceType: InterfaceType,
        baseIdentifier: String,
        connectionIdentifier: ConnectionIdentifier,
        timeout: Int,
        context: Context,
    ): RawPort {
        val stopWatch = StopWatch()
        stopWatch.startIfStopped()

        val networkMacIdentifier = connectionIdentifier.macAddress
        val wlanMacIdentifier = connectionIdentifier.wlanMacAddress
        val bluetoothIdentifier = connectionIdentifier.bluetoothAddress
        val usbIdentifier = connectionIdentifier.usbSerialNumber
        // All four identifiers must be present, even if only some are used, or the open fails
        // before any attempt.
        if (networkMacIdentifier == null || wlanMacIdentifier == null || bluetoothIdentifier == null || usbIdentifier == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
            val entry = LogHelper.createEntry(this@StarPrinter)
            entry.log { e.toString() }
            throw e
        }

        var port: RawPort? = null
        // One slot per interface holds only the most recent StarIO10Exception from that interface.
        // It is attached to errorDetail when every attempt fails.
        val autoSwitchInterfaceOpenErrors =
            mutableMapOf<InterfaceType, StarIO10Exception?>(
                InterfaceType.Lan to null,
                InterfaceType.Bluetooth to null,
                InterfaceType.Usb to null,
                InterfaceType.BluetoothLE to null,
            )

        // keeps trying every interface with growing timeouts until a port is opened or the time is up
        var retry = 0
        while (true) {
            val interval = retry * 1000
            val nonLanTimeout = interval + 2000
            val lanTimeout = interval + 1000

            // first attempt to open the base interface
            try {
                if (baseInterfaceType == InterfaceType.Lan) {
                    val adjustedTimeout =
                        if (stopWatch.elapsedMillis + lanTimeout < timeout) {
                            lanTimeout
                        } else {
                            timeout - stopWatch.elapsedMillis.toInt()
                        }

                    val normalizedBaseIdentifier = TextUtils.normalizeMacAddress(baseIdentifier)

                    // The caller's identifier is tried as given, alongside the wired and wireless
                    // MAC addresses in parallel. A MAC equal to the normalized base identifier is
                    // left out so the same device is not opened twice.
                    val lanIdentifiers = ArrayList<String>() // list of identifier candidates in order of priority
                    lanIdentifiers.add(baseIdentifier)

                    // Identifiers equal to this marker string are never tried on any interface.
                    if (networkMacIdentifier != ConnectionIdentifier.UNAVAILABLE_FORMAT && networkMacIdentifier != normalizedBaseIdentifier) {
                        lanIdentifiers.add(networkMacIdentifier)
                    }
                    if (wlanMacIdentifier != ConnectionIdentifier.UNAVAILABLE_FORMAT && wlanMacIdentifier != normalizedBaseIdentifier) {
                        lanIdentifiers.add(wlanMacIdentifier)
                    }
                    port = openRawPortParallel(lanIdentifiers, adjustedTimeout, context)
                } else {
                    // non-LAN
                    val adjustedTimeout =
                        if (stopWatch.elapsedMillis + nonLanTimeout < timeout) {
                            nonLanTimeout
                        } else {
                            timeout - stopWatch.elapsedMillis.toInt()
                        }
                    port = PortManager.openPort(baseInterfaceType, baseIdentifier, adjustedTimeout, context)
                }
            } catch (e: StarIO10Exception) {
                autoSwitchInterfaceOpenErrors[baseInterfaceType] = e
            } catch (e: Exception) {
                // other errors are not recorded
            }
            // The loop ends on the first opened port or once the elapsed time passes the timeout.
            // This check follows every attempt, so the remaining interfaces are skipped either
            // way.
            if (port != null || timeout < stopWatch.elapsedMillis) {
                break
            }
            // Second attempt to open alternative interface
            // USB
            try {
                if (baseInterfaceType != InterfaceType.Usb && usbIdentifier != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                    val adjustedTimeout =
                        if (stopWatch.elapsedMillis + nonLanTimeout < timeout) {
                            nonLanTimeout
                        } else {
                            timeout - stopWatch.elapsedMillis.toInt()
                        }
                    port = PortManager.openPort(InterfaceType.Usb, usbIdentifier, adjustedTimeout, context)
                }
            } catch (e: StarIO10Exception) {
                autoSwitchInterfaceOpenErrors[InterfaceType.Usb] = e
            } catch (e: Exception) {
            }
            if (port != null || timeout < stopWatch.elapsedMillis) {
                break
            }

            // Bluetooth
            try {
                if (baseInterfaceType != InterfaceType.Bluetooth && bluetoothIdentifier != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                    val adjustedTimeout =
                        if (stopWatch.elapsedMillis + nonLanTimeout < timeout) {
                            nonLanTimeout
                        } else {
                            timeout - stopWatch.elapsedMillis.toInt()
                        }
                    port = PortManager.openPort(InterfaceType.Bluetooth, bluetoothIdentifier, adjustedTimeout, context)
                }
            } catch (e: StarIO10Exception) {
                autoSwitchInterfaceOpenErrors[InterfaceType.Bluetooth] = e
            } catch (e: Exception) {
            }
            if (port != null || timeout < stopWatch.elapsedMillis) {
                break
            }
            // LAN (again)
            try {
                if (baseInterfaceType != InterfaceType.Lan) {
                    val adjustedTimeout =
                        if (stopWatch.elapsedMillis + lanTimeout < timeout) {
                            lanTimeout
                        } else {
                            timeout - stopWatch.elapsedMillis.toInt()
                        }
                    // Without a base LAN identifier, only the stored MAC addresses are candidates.
                    // If both carry the marker the list is empty, and openRawPortParallel throws
                    // the unknown exception, which is caught below.
                    val lanIdentifiers = ArrayList<String>()
                    if (networkMacIdentifier != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                        lanIdentifiers.add(networkMacIdentifier)
                    }
                    if (wlanMacIdentifier != ConnectionIdentifier.UNAVAILABLE_FORMAT) {
                        lanIdentifiers.add(wlanMacIdentifier)
                    }

                    port = openRawPortParallel(lanIdentifiers, adjustedTimeout, context)
                }
            } catch (e: StarIO10Exception) {
                autoSwitchInterfaceOpenErrors[InterfaceType.Lan] = e
            } catch (e: Exception) {
            }
            if (port != null || timeout < stopWatch.elapsedMillis) {
                break
            }
            retry++
        }
        if (port != null) {
            return port
        } else {
            // errorDetail is replaced only here on failure, so the caller can see why each
            // interface failed to open.
            errorDetail = StarIO10ErrorDetail().also { it.autoSwitchInterfaceOpenErrors = autoSwitchInterfaceOpenErrors.mapNotNull { (k, v) -> v?.let { k to it } }.toMap() }
            val e = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.text)
            val entry = LogHelper.createEntry(this@StarPrinter)
            entry.log { e.toString() }
            throw e
        }
    }

    /**
     * Tries to open a port with specified identifiers in parallel.
     * @param identifiers Identifiers which will be used to open the port in parallel.
     * @param timeout Open timeout in milliseconds.
     * @param context Application context.
     * @return Established port.
     */
    private fun openRawPortParallel(
        identifiers: List<String>,
        timeout: Int,
        context: Context,
    ): RawPort {
        // Each identifier gets its own job, so the first successful open can cancel the others.
        // The jobs list is guarded because coroutines cancel siblings while later jobs may still
        // be being added.
        val jobs = ArrayList<Job>()
        val lock = ReentrantLock()

        val ports = ArrayList<RawPort>()
        val portLock = ReentrantLock()

        val errors = ArrayList<StarIO10Exception>()
        val errorLock = ReentrantLock()

        identifiers.forEach { identifier ->
            val job = SupervisorJob()
            lock.withLock {
                jobs.add(job)
            }
            CoroutineScope(Dispatchers.IO + job).launch {
                try {
                    val port = PortManager.openPort(InterfaceType.Lan, identifier, timeout, context)
                    portLock.withLock {
                        // Only the first opened port is kept. A port that succeeds later is closed
                        // and released at once, so exactly one connection stays held.
                        if (ports.isEmpty()) {
                            ports.add(port)
                        } else {
                            // failed to add the port to the container because the container already have an item.
                            port.close()
                            PortManager.releasePort(port)
                        }
                    }
                    // the other attempts are no longer needed
                    lock.withLock {
                        // Cancelling the remaining attempts shortens the wait below. A cancelled
                        // attempt ends up in the finally block like any other.
                        jobs.filter { it != job }.forEach { it.cancel() }
                    }
                } catch (e: StarIO10Exception) {
                    errorLock.withLock {
                        errors.add(e)
                    }
                } catch (e: Exception) {
                } finally {
                    // Completing the job in finally ends it on success, error and cancellation
                    // alike. The wait loop below depends on that to stop.
                    job.complete()
                }
            }
        }
        // wait for all jobs end
        jobs.forEach {
            while (it.isActive) {
                Thread.sleep(10)
            }
        }
        if (ports.isNotEmpty()) {
            portLock.withLock {
                return ports[0]
            }
        } else {
            errorLock.withLock {
                // Error priority: first an error that is neither not-found nor the plain
                // in-use-by-another-process case, then any error other than that in-use case, then
                // the first error of all. The most specific failure is reported.
                val error =
                    errors.find { !(it is StarIO10NotFoundException || (it is StarIO10InUseException && it.message == StarIO10ErrorMessage.TheDeviceIsInUseByAnotherProcess.text && it.errorCode == StarIO10ErrorCode.None)) }
                val other = errors.find { !(it is StarIO10InUseException && it.message == StarIO10ErrorMessage.TheDeviceIsInUseByAnotherProcess.text && it.errorCode == StarIO10ErrorCode.None) }
                if (error != null) {
                    throw error
                } else if (other != null) {
                    throw other
                } else {
                    // With an empty identifier list no job runs and no error exists, so the
                    // unknown exception is thrown.
                    errors.firstOrNull()?.let { e ->
                        throw e
                    } ?: run {
                        // this should not happen
                        val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorText())
                        val entry = LogHelper.createEntry(this@StarPrinter)
                        entry.log { e.toString() }
                        throw e
                    }
                }
            }
        }
    }

    /**
     * Detects the printer information from the specified port.
     * @param port Port to connect to the printer.
     * @param timeout Timeout threshold in milliseconds.
     * @param context Application context.
     * @return Printer information.
     */
    private fun getPrinterSpec(
        port: RawPort,
        timeout: Int,
        context: Context,
    ): StarPrinterInformation {
        val stopWatch = StopWatch()
        stopWatch.startIfStopped()
        // Known information is reused without querying the printer only when model and emulation
        // are both known and the model was not estimated. Otherwise the printer is asked again.
        val information = this.information ?: StarPrinterInformation()
        val isEstimatedModel = information.modelDetectionInformation?.isEstimated ?: false
        if (information.model != StarPrinterModel.Unknown && information.emulation != StarPrinterEmulation.Unknown && !isEstimatedModel) {
            return information
        } else {
            val session = PrinterSessionFactory.createSession(port, context)

            session.detectModel(timeout - stopWatch.elapsedMillis.toInt())
            val modelInformation = session.printerInformation
            // Either an unknown model or an unknown emulation rejects the printer before
            // information is changed.
            if (modelInformation.model == StarPrinterModel.Unknown || session.emulation == StarPrinterEmulation.Unknown) {
                val e =
                    StarIO10UnsupportedModelException(
                        StarIO10ErrorMessage.NotSupportedModel.text,
                    )
                val entry = LogHelper.createEntry(this)
                entry.log { e.toString() }
                throw e
            }
            information.modelDetectionInformation = session.printerInformation
            information.model = modelInformation.model
            information.emulation = session.emulation
            return information
        }
    }

    /**
     * Opens the connection to the printer.
     * @param timeout Timeout threshold in milliseconds to open the printer.
     */
    private fun internalOpen(timeout: Int) {
        // The stopwatch measures the whole open, so every later step gets only what is left of the
        // timeout. With a 10000 ms timeout and 3000 ms spent opening the port, spec detection
        // starts with 7000 ms.
        val stopWatch = StopWatch()
        stopWatch.startIfStopped()
        // With autoSwitchInterface on, the stored or fetched identifiers are tried first. A null
        // result from openStoredRawPort means no identifier could be found, and only then is the
        // configured interface opened directly.
        val port: RawPort =
            (
                if (connectionSettings.autoSwitchInterface) {
                    openStoredRawPort(timeout - stopWatch.elapsedMillis.toInt(), context)
                } else {
                    null
                }
            ) ?: PortManager.openPort(
                connectionSettings.interfaceType,
                connectionSettings.identifier,
                timeout - stopWatch.elapsedMillis.toInt(),
                context,
            )
        // Everything after the raw port is open sits in this try, so any failure closes and
        // releases that port and leaves port null. The rethrown exception reaches the caller of
        // openAsync unchanged.
        try {
            val information = getPrinterSpec(port, timeout - stopWatch.elapsedMillis.toInt(), context)
            val entry = LogHelper.createEntry(this)
            entry.log { "information: $information" }

            // Throw exception if unsupported printer connected.
            if (!information.model.isSupported) {
                val e =
                    StarIO10UnsupportedModelException(
                        StarIO10ErrorMessage.NotSupportedModel.text,
                    )
                val entry = LogHelper.createEntry(this)
                entry.log { e.toString() }
                throw e
            }
            val printerPort = PrinterPortFactory.create(port, information.emulation, information.model)
            // The field is assigned before open, so a failing open is still cleaned up by the
            // catch below, which resets it to null.
            this.port = printerPort
            printerPort.open(timeout - stopWatch.elapsedMillis.toInt())

            // Connection identifiers are only fetched and saved for gated models with auto
            // switching on. They feed later opens through openStoredRawPort and
            // getStoredConnectionIdentifier.
            if (information.model.isGated && connectionSettings.autoSwitchInterface) {
                val connectionIdentifier =
                    ConnectionIdentifierStore.queryIdentifier(
                        printerPort,
                        timeout - stopWatch.elapsedMillis.toInt(),
                    )
                // The identifier from the settings is attached before saving, so a later lookup
                // can match on what the caller specified.
                connectionIdentifier.specifiedIdentifier = connectionSettings.identifier
                ConnectionIdentifierStore.upsertIdentifier(
                    connectionIdentifier,
                    context,
                )
                information.connectionIdentifier = connectionIdentifier
            }

            this.information = information
            val spoolControl = PrinterControlFactory.create(printerPort, information.model)
            printerControl = spoolControl
            printerSetting =
                StarPrinterSetting(
                    printerPort,
                    information,
                    spoolControl,
                    context,
                    scope,
                    getMutex(),
                )

            // The monitor exists only if a delegate setter ran before open, because getMonitor is
            // only called from those setters. Without a delegate these calls are skipped.
            monitor?.port = printerPort
            monitor?.listener =
                object : CommunicationErrorListener() {
                    // A communication error closes the connection from a new coroutine under the
                    // same mutex, so it waits for any running operation. The opened check makes it
                    // a no-op if the printer was already closed.
                    override fun onCommunicationError(e: StarIO10Exception) {
                        scope.launch {
                            getMutex().withLock {
                                if (opened) {
                                    internalClose()
                                }
                            }
                        }
                    }
                }

            monitor?.printerModel = information.model
            monitor?.startMonitoring()
            // Set last, so any exception above leaves the printer reported as not opened, and
            // openAsync can be retried.
            opened = true
        } catch (e: Exception) {
            // Both the raw port and its registration with PortManager are undone. Otherwise a
            // retry could find the device still held.
            port.close()
            PortManager.releasePort(port)
            this.port = null
            throw e
        }
    }

    /**
     * Opens a port which corresponds to the printer using stored information.
     *
     * @param timeout Timeout in milliseconds.
     * @param context Application context.
     */
    private fun openStoredRawPort(
        timeout: Int,
        context: Context,
    ): RawPort? {
        val connectionIdentifier: ConnectionIdentifier? =
            if (information?.connectionIdentifier?.isComplete()?.equals(true) == true) {
                information?.connectionIdentifier
            } else {
                getStoredConnectionIdentifier(context)
            }
        if (connectionIdentifier != null) {
            return openRawPortWithAutoSwitchInterface(
                connectionSettings.interfaceType,
                connectionSettings.identifier,
                connectionIdentifier,
                timeout,
                context,
            )
        }
        return null
    }

    /**
     * Closes the connection to the printer.
     */
    private fun internalClose() {
        // Monitoring stops before the port closes, so it does not poll a closed port. Setting
        // opened to false lets openAsync run again; port is cleared so setting reads null.
        monitor?.stopMonitoring()
        port?.close()
        port?.let {
            PortManager.releasePrinterPort(it)
        }
        port = null
        opened = false
    }
}
