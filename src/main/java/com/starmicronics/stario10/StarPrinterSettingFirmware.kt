/*
 * Checks a printer's firmware against the firmware server and, on request, downloads the newest
 * image and writes it to the printer over the open port. The three public calls each start a
 * coroutine on the given scope and run their body while holding the injected mutex, so calls made
 * through this object run one at a time. checkVersionsImpl reads the current version from the
 * printer, works out the printer spec and asks the server for the latest version, leaving
 * currentVersion, firmwareSpec, latestVersion and versionsChecked for later calls. performUpdate
 * reuses those values when a check has already succeeded, otherwise it runs the check first, then
 * downloads and transmits the firmware and reports each step to the delegate.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.DeviceInfoParser
import com.starmicronics.stario10.internal.commandparser.DeviceInfoType
import com.starmicronics.stario10.internal.commandparser.InterfaceParser
import com.starmicronics.stario10.internal.commandparser.StarPrinterPrefixParser
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printercontrol.SpoolControl
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerspec.PrinterSpec
import com.starmicronics.stario10.internal.printerspec.findSpecFlags
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.FirmwareApi
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.FirmwareApi.ResultStatus
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.FirmwareClientInfo
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.PrinterInfo
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.FirmwareVersion
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater.FirmwareUpdaterFactory
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater.FirmwareWriter
import com.starmicronics.stario10.internal.util.NetworkUtils
import com.starmicronics.stario10.internal.util.PortResponseReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Class for firmware update function of printer.
 * ファームウェア更新機能用クラス
 * @property currentVersion
 * firmware version of printer before update
 * ファームウェア更新前のファームウェアバージョン情報
 * @property latestVersion
 * latest firmware version to update
 * ファームウェア更新予定のファームウェアバージョン情報
 * @property isUpdatable
 * Flag of target printer can update firmware, or not.
 * target printer can update firmware if its spec has updatable
 * 更新対象プリンターがファームウェア更新に対応するかのフラグ
 * プリンター仕様が更新できるときにtrue
 * @property updateDelegate
 * It is delegate for firmware update progress.
 * if it is not null, library will log firmware update progress.
 * フォームウェア更新の進捗用デリゲートのインスタンス
 * デリゲートインスタンスの設定後、ファームウェア更新の進捗を送付します
 */
public class StarPrinterSettingFirmware internal constructor(
    private val port: PrinterPort,
    private val information: StarPrinterInformation,
    private val printerControl: SpoolControl,
    private val context: Context,
    private val scope: CoroutineScope,
    private var mutex: Mutex,
) {
    /**
     * Set true only as the last step of checkVersionsImpl and cleared at its start, so a failed
     * check forces performUpdate to run the full check again instead of using stale versions or
     * spec.
     */
    private var versionsChecked: Boolean = false

    /**
     * Set by checkVersionsImpl and by getCurrentVersionAsync from the printer's prefix response;
     * it stays empty until one of them has run.
     */
    public var currentVersion: String = ""
        internal set

    /**
     * Key for the server queries and the source of the model name in the diagnostic info;
     * checkVersionsImpl throws if it is still UNKNOWN after resolving, so it never reaches the
     * server as UNKNOWN on that path.
     */
    private var firmwareSpec: PrinterSpec = PrinterSpec.UNKNOWN

    /**
     * Null until a check succeeds, then the mainVersion of the first entry the server returned.
     */
    public var latestVersion: String? = null
        internal set

    /**
     * Besides receiving the callbacks, a non-null delegate is also what turns on logging of each
     * progress event.
     */
    public var updateDelegate: FirmwareUpdateDelegate? = null

    /**
     * Worked out once at construction; a model with no spec flags gives null, which compares
     * unequal to true, so such a model counts as not updatable.
     */
    public val isUpdatable: Boolean = information.model.findSpecFlags()?.isUpdatable == true
    /**
     * The writer is picked by the factory from the model at construction time and is the only path
     * the firmware bytes take to the printer.
     */
    private val firmwareUpdater: FirmwareWriter =
        FirmwareUpdaterFactory.create(port, information.model, printerControl)

    /**
     * The same value is passed to every port read and status query in this class.
     */
    private val timeout: Int = 5000

    /**
     * TSP100LAN and TSP100ECO are rejected here, so construction itself throws for these models
     * and no instance exists for them.
     */
    init {
        when (information.model) {
            StarPrinterModel.TSP100LAN, StarPrinterModel.TSP100ECO -> {
                throw StarIO10Exception("")
            }
            else -> {
                // NOP
            }
        }
    }

    /**
     * Returns an empty string when the prefix response carries no model. checkVersionsImpl treats
     * that as a bad response, while getCurrentVersionAsync returns it unchanged.
     */
    private fun readCurrentVersion(): String {
        // A new parser per call, so nothing from an earlier read is carried over; readResponse
        // fills it from the port before its version is read.
        val parser = StarPrinterPrefixParser()
        PortResponseReader.readResponse(port, parser, timeout)
        return parser.version
    }

    /**
     * Needs currentVersion to be set first, because the mPOP branch compares it. For example, an
     * mPOP reporting "3.2" gets POP10 without querying the port, while "4.0" is not below "4.0"
     * and goes on to read the interfaces.
     */
    private fun resolveFirmwareSpec(): PrinterSpec {
        val parser = InterfaceParser()

        // Models whose flags lack hasInterfaces, or that have no flags, skip the interface query,
        // so findPrinterSpec receives the parser's interfaces exactly as they were when it was
        // created.
        information.model.findSpecFlags().let { specFlags ->
            if (specFlags?.hasInterfaces == true) {
                if (information.model == StarPrinterModel.mPOP &&
                    FirmwareVersion(currentVersion) < FirmwareVersion("4.0")
                ) {
                    return PrinterSpec.POP10
                }
                PortResponseReader.readResponse(port, parser, timeout)
            }
        }

        // The result may be UNKNOWN, which checkVersionsImpl turns into an exception.
        return PrinterSpec.findPrinterSpec(information.model, parser.interfaces)
    }

    /**
     * Only Success with a non-empty list returns; each other status is mapped to an exception
     * carrying its own error code, and Success with an empty list becomes an unknown error.
     */
    private fun fetchLatestFirmwareVersion(): String {
        val (resultStatus, versions) = FirmwareApi.fetchFirmwareInfo(firmwareSpec)
        val exception = when (resultStatus) {
            ResultStatus.Success -> {
                if (versions.isNotEmpty()) {
                    // The return leaves the function from inside the when, so the logging and
                    // throw below run only on failure paths.
                    return versions.first().mainVersion
                } else {
                    StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.errorMessage)
                }
            }
            ResultStatus.NetworkError -> StarIO10ServerCommunicationException(
                message = StarIO10ErrorMessage.CouldNotConnectToServer.errorMessage,
                errorCode = StarIO10ErrorCode.CouldNotConnectToServer,
            )
            ResultStatus.CommunicationError -> StarIO10ServerCommunicationException(
                message = StarIO10ErrorMessage.ServerUrlError.errorMessage,
                errorCode = StarIO10ErrorCode.ServerUrlError,
            )
            ResultStatus.RequestError -> StarIO10ServerCommunicationException(
                message = StarIO10ErrorMessage.ServerRequestParameterError.errorMessage,
                errorCode = StarIO10ErrorCode.ServerRequestParameterError,
            )
            ResultStatus.AuthenticationError -> StarIO10ServerCommunicationException(
                message = StarIO10ErrorMessage.ServerAuthenticationError.errorMessage,
                errorCode = StarIO10ErrorCode.ServerAuthenticationError,
            )
        }
        // Each failure is logged before it is thrown.
        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(exception) }
        throw exception
    }

    /**
     * The steps run in a fixed order: the spec needs the current version and the server query
     * needs the spec. Clearing the flag first means any throw below leaves it false.
     */
    private fun checkVersionsImpl() {
        versionsChecked = false

        this.currentVersion = readCurrentVersion()
        // An empty version means the prefix response carried no model, which is treated as a bad
        // device response.
        if (this.currentVersion.isEmpty()) {
            StarIO10BadResponseException(
                StarIO10ErrorMessage.BadResponseFromDevice.errorMessage
            ).let {
                LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(it) }
                throw it
            }
        }

        this.firmwareSpec = resolveFirmwareSpec()
        this@StarPrinterSettingFirmware.firmwareSpec.let {
            if (it == PrinterSpec.UNKNOWN) {
                StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage()).let { ex ->
                    LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(ex) }
                    throw ex
                }
            }
        }

        // Network and server errors from this call propagate out, leaving versionsChecked false.
        this.latestVersion = fetchLatestFirmwareVersion()
        // Reached only after all three values are set without error.
        this.versionsChecked = true
    }

    /**
     * Gathers what the diagnostic upload sends: the connected interface from a status query, the
     * serial number from a device-info read, and the versions and spec from the last check.
     */
    private fun buildDiagInfo(): FirmwareClientInfo {
        val connectedInterface = port.getStatus(timeout).detailInternal.connectedInterface
        val parser = DeviceInfoParser()
        PortResponseReader.readResponse(port, parser, timeout)
        val serialNumber = (parser.getAddress(DeviceInfoType.ProductSerialNumber) ?: "").replace("\u0000", "")
        // A null latest version is sent as an empty string.
        val latestVersion = latestVersion ?: ""

        val firmwareInfo = PrinterInfo(
            model = firmwareSpec.displayName,
            connectedInterface = connectedInterface,
            currentVersion = this.currentVersion,
            updateVersion = latestVersion,
            productSerialNumber = serialNumber
        )
        return FirmwareClientInfo(firmwareInfo, context)
    }

    /**
     * Follows the same status-to-exception mapping as fetchLatestFirmwareVersion; a Success with
     * null data is reported as an unknown error.
     */
    private fun fetchFirmwareData(): ByteArray {
        val (resultStatus, firmwareData) = FirmwareApi.fetchFirmware(firmwareSpec)
        val exception = when (resultStatus) {
            ResultStatus.Success -> {
                if (firmwareData != null) {
                    return firmwareData
                } else {
                    StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.errorMessage)
                }
            }
            ResultStatus.NetworkError -> StarIO10ServerCommunicationException(
                message = StarIO10ErrorMessage.CouldNotConnectToServer.errorMessage,
                errorCode = StarIO10ErrorCode.CouldNotConnectToServer,
            )
            ResultStatus.CommunicationError -> StarIO10ServerCommunicationException(
                message = StarIO10ErrorMessage.ServerUrlError.errorMessage,
                errorCode = StarIO10ErrorCode.ServerUrlError,
            )
            ResultStatus.RequestError -> StarIO10ServerCommunicationException(
                message = StarIO10ErrorMessage.ServerRequestParameterError.errorMessage,
                errorCode = StarIO10ErrorCode.ServerRequestParameterError,
            )
            ResultStatus.AuthenticationError -> StarIO10ServerCommunicationException(
                message = StarIO10ErrorMessage.ServerAuthenticationError.errorMessage,
                errorCode = StarIO10ErrorCode.ServerAuthenticationError,
            )
        }
        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(exception) }
        throw exception
    }

    private fun uploadDiagInfo(info: FirmwareClientInfo) {
        FirmwareApi.sendClientInfo(info)
    }

    /**
     * Logging happens only when a delegate is set; the step is then forwarded to it.
     */
    private fun onFirmwareUpdateProgress(step: FirmwareUpdateStep) {
        updateDelegate?.let {
            LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(step) }
        }
        updateDelegate?.onFirmwareUpdateProgress(step)
    }

    private fun onFirmwareUpdateTransmitComplete() {
        updateDelegate?.let {
            LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage() }
        }
        updateDelegate?.onFirmwareUpdateTransmitComplete()
    }

    private fun onFirmwareUpdateError(exception: StarIO10Exception) {
        updateDelegate?.let {
            // The spread passes the exception as the single vararg element.
            LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(*arrayOf<Any>(exception)) }
        }
        updateDelegate?.onFirmwareUpdateError(exception)
    }

    /**
     * Returns at once; the guards and the update run later inside the lock, and any exception
     * surfaces when the Deferred is awaited. The guards run in order: model support, site-local
     * host address, open port.
     */
    public fun updateAsync(): Deferred<Unit> {
        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage() }
        return scope.async {
            mutex.withLock {
                if (!isUpdatable) {
                    StarIO10UnsupportedModelException(
                        StarIO10ErrorMessage.NotSupportedModel.errorMessage
                    ).let {
                        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(it) }
                        throw it
                    }
                }
                // The host must have a site-local network address, otherwise the call fails with
                // NetworkUnavailable before the printer or server is touched.
                if (!NetworkUtils.hasSiteLocalAddress()) {
                    StarIO10IllegalHostDeviceStateException(
                        message = StarIO10ErrorMessage.NetworkUnavailable.errorMessage,
                        errorCode = StarIO10ErrorCode.NetworkUnavailable,
                    ).let {
                        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(it) }
                        throw it
                    }
                }
                if (!port.isOpen) {
                    StarIO10InvalidOperationException(
                        StarIO10ErrorMessage.NotOpened.errorMessage
                    ).let {
                        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(it) }
                        throw it
                    }
                }
                // Runs while the lock is held, so no check or version read can interleave with the
                // transfer.
                performUpdate()
            }
        }
    }

    /**
     * Check for new firmware version of printer.
     * Server for firmware update may response an error to access.
     * プリンターの新しいファームウェアバージョンをチェックします
     * ファームウェア更新用のサーバーがアクセスにエラーで応答する可能性があります
     * @return result of check
     */
    public fun checkVersionsAsync(): Deferred<Unit> {
        // Same guards as updateAsync; the outcome is only success or an exception, and the values
        // are then read from currentVersion and latestVersion.
        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage() }
        return scope.async {
            mutex.withLock {
                if (!isUpdatable) {
                    StarIO10UnsupportedModelException(
                        StarIO10ErrorMessage.NotSupportedModel.errorMessage
                    ).let {
                        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(it) }
                        throw it
                    }
                }
                if (!NetworkUtils.hasSiteLocalAddress()) {
                    StarIO10IllegalHostDeviceStateException(
                        message = StarIO10ErrorMessage.NetworkUnavailable.errorMessage,
                        errorCode = StarIO10ErrorCode.NetworkUnavailable,
                    ).let {
                        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(it) }
                        throw it
                    }
                }
                if (!port.isOpen) {
                    StarIO10InvalidOperationException(
                        StarIO10ErrorMessage.NotOpened.errorMessage
                    ).let {
                        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(it) }
                        throw it
                    }
                }
                return@withLock checkVersionsImpl()
            }
        }
    }

    /**
     * Get firmware version of printer.
     * プリンターのファームウェアバージョン情報を取得します
     * @return version of printer firmware
     */
    public fun getCurrentVersionAsync(): Deferred<String> {
        // Needs only an open port: no model or network checks are made here, and the result may be
        // an empty string.
        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage() }
        return scope.async {
            mutex.withLock {
                if (!port.isOpen) {
                    StarIO10InvalidOperationException(
                        StarIO10ErrorMessage.NotOpened.errorMessage
                    ).let {
                        LogHelper.formatter.tagged(this).log { LogHelper.formatter.formatMessage(it) }
                        throw it
                    }
                }

                // Overwrites currentVersion but leaves versionsChecked as it was, so a later
                // update still uses the spec and latest version from the last full check.
                this@StarPrinterSettingFirmware.currentVersion = readCurrentVersion()
                return@withLock this@StarPrinterSettingFirmware.currentVersion
            }
        }
    }

    /**
     * Called only from updateAsync while the lock is held; a check that already succeeded is
     * reused instead of querying the printer and server again.
     */
    private fun performUpdate() {
        try {
            if (!versionsChecked) {
                checkVersionsImpl()
            }

            // The diagnostic upload happens before the download, and only when log collection and
            // upload is enabled.
            if (StarIO10DiagInfoUpload.isLogCollectAndUploadEnabled()) {
                val info = buildDiagInfo()
                uploadDiagInfo(info)
            }

            onFirmwareUpdateProgress(FirmwareUpdateStep.Downloading)
            val firmwareData = fetchFirmwareData()

            // Transmitting is reported before the write starts and transmit-complete only after
            // write returns.
            onFirmwareUpdateProgress(FirmwareUpdateStep.Transmitting)
            firmwareUpdater.write(firmwareData)

            onFirmwareUpdateTransmitComplete()
        } catch (e: StarIO10Exception) {
            onFirmwareUpdateError(e)
            throw e
        }
    }
}
