/*
 * Bridges a Capacitor web layer to Star Micronics printers through StarIO10: it discovers devices,
 * listens for barcode input, prints raw bytes or StarXpand documents, opens cash drawers, reads
 * status and shows customer display text. Each JS-facing method reads its arguments on the calling
 * thread, does the device work in a coroutine on Dispatchers.IO and settles the PluginCall on the
 * main thread. One printer, the barcode printer, stays open across calls; withPrinter reuses it
 * when the requested port string matches and otherwise opens and closes a fresh StarPrinter.
 * printerMutex serializes opening the barcode printer, every withPrinter block and
 * resetSharedPrinter, so only one of them talks to a printer at a time.
 */
package cradle.cube.pos

import android.Manifest
import android.os.Build
import android.util.Log

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.DrawerBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The "bluetooth" alias groups BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and "location" holds
 * ACCESS_FINE_LOCATION; requestAllPermissions asks for these aliases by name, so renaming one here
 * means changing it there too.
 */
@CapacitorPlugin(
    name = "StarprntPlugin",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ]
        ),
        Permission(
            alias = "location",
            strings = [
                Manifest.permission.ACCESS_FINE_LOCATION
            ]
        )
    ]
)
/**
 * Holds the shared barcode printer state, so every JS method works against the same
 * barcodePrinter, barcodePortName and printerMutex.
 */
class StarprntPlugin : Plugin() {

    // バーコードリーダー用の共有プリンタ
    private var barcodePrinter: StarPrinter? = null
    /**
     * Holds the exact port string the shared printer was opened with; withPrinter and
     * startBarcodeListener compare it with ==, so "bt:X" and "BT:X" count as different ports even
     * though parsePort treats their prefixes alike.
     */
    private var barcodePortName: String? = null
    internal val TAG = "StarprntPlugin"

    // プリンタ共有用のMutex(書き込み・ステータス取得の排他制御)
    private val printerMutex = Mutex()

    /**
     * Set from IO coroutines in getStatus and read there on later calls, so it is volatile; true
     * means a status has shown an error and a later healthy status should reset the shared
     * printer.
     */
    @Volatile
    private var printerBlockedByError = false

    /**
     * JS からの "BT:xxxx" / "TCP:x.x.x.x" / "USB:..." を (InterfaceType, identifier) に変換
     */
    private fun parsePort(port: String): Pair<InterfaceType, String> {
        // Prefixes match without regard to case and are cut off, so "usb:X1" gives (Usb, "X1"); a
        // string with no known prefix goes through whole as Unknown.
        return when {
            port.startsWith("BT:", ignoreCase = true) -> {
                InterfaceType.Bluetooth to port.substring(3)
            }
            port.startsWith("TCP:", ignoreCase = true) -> {
                InterfaceType.Lan to port.substring(4)
            }
            port.startsWith("USB:", ignoreCase = true) -> {
                InterfaceType.Usb to port.substring(4)
            }
            else -> {
                InterfaceType.Unknown to port
            }
        }
    }

    /**
     * 指定ポートに対して、StarPrinterを開いてから block 内で使い、
     * 終わったら閉じるヘルパー
     *
     * - バーコードリーダーと同じポートの場合のみ、共有プリンタを使いまわす
     * - それ以外は毎回 new して open→block→close
     */
    internal suspend fun <T> withPrinter(
        portName: String,
        block: suspend (StarPrinter) -> T
    ): T = printerMutex.withLock {
        // The shared printer is read once inside the lock, so a reset queued behind this call
        // cannot swap it out between the check and its use.
        val sharedPrinter = barcodePrinter
        val isSharedPort = (sharedPrinter != null && barcodePortName == portName)

        // どのプリンタを使うか決める
        val printer: StarPrinter = if (isSharedPort) {
            Log.d(TAG, "withPrinter(): reuse shared barcodePrinter for $portName")
            // isSharedPort is only true when sharedPrinter is non-null, so this assertion holds.
            sharedPrinter!!
        } else {
            val (ifType, id) = parsePort(portName)
            val settings = StarConnectionSettings(ifType, id)
            Log.d(TAG, "withPrinter(): create new StarPrinter for $portName ($ifType / $id)")
            // A fresh printer is built per call from the parsed port, so nothing from an earlier
            // call on that port is carried over.
            StarPrinter(settings, bridge.context)
        }

        // The block's result is the result of withPrinter; an exception from open or block reaches
        // the caller only after the close attempt in finally.
        try {
            // 共有プリンタの場合は open 済みとみなす
            if (!isSharedPort) {
                // The shared printer was opened by startBarcodeListener under this same mutex, so
                // it is used as is; opening it again is skipped.
                printer.openAsync().await()
            }
            block(printer)
        } finally {
            // 新規に開いたプリンタだけ、処理が終わったら閉じる
            if (!isSharedPort) {
                try {
                    // Close errors are swallowed so they cannot replace an exception already
                    // thrown by openAsync or block.
                    printer.closeAsync().await()
                } catch (_: Exception) { }
            }
        }
    }

    /**
     * Without the needed permissions this only starts a permission request, and permissionCallback
     * calls discover again once they are granted.
     */
    @PluginMethod
    fun discover(call: PluginCall) {
        Log.d(TAG, "discover() called from JS")
        if (!hasStarPermissions()) {
            requestAllPermissions(call)
            return
        }

        // A new scope is made for each call and is not cancelled with the plugin.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                // Searches Bluetooth, LAN and USB in one discovery run.
                val interfaceTypes = mutableListOf(
                    InterfaceType.Bluetooth,
                    InterfaceType.Lan,
                    InterfaceType.Usb
                )
                val manager = StarDeviceDiscoveryManagerFactory.create(interfaceTypes, bridge.context)
                val jsArray = JSArray()
                // Results go to DiscoveryCallback together with the JS array and the call.
                manager.callback = DiscoveryCallback(this@StarprntPlugin, jsArray, call)
                manager.startDiscovery()

                // The timeout runs in its own coroutine, so this coroutine ends right after
                // discovery starts.
                CoroutineScope(Dispatchers.IO).launch {
                    stopDiscoveryAfterTimeout(this@StarprntPlugin, manager)
                }
            } catch (e: Exception) {
                Log.e(TAG, "discover error", e)
                // Only errors from setting up discovery reach here; they are rejected on the main
                // thread.
                CoroutineScope(Dispatchers.Main).launch {
                    rejectDiscover(call, e)
                }
            }
        }
    }
 /**
  * Returns at once; the close runs later in an IO coroutine under printerMutex, after any
  * withPrinter block already holding the lock. With the shared printer on "BT:A",
  * resetSharedPrinter("TCP:B") leaves it open, while resetSharedPrinter("BT:A") or
  * resetSharedPrinter() closes it. The fields are cleared in finally, so they are cleared even
  * when the close fails.
  */
 internal fun resetSharedPrinter(targetPort: String? = null) {
        // These fields are read outside the lock, so the logged values may already differ from
        // those seen inside it.
        Log.d(TAG, "resetSharedPrinter() ENTER, targetPort=$targetPort, barcodePortName=$barcodePortName, hasPrinter=${barcodePrinter != null}")
        CoroutineScope(Dispatchers.IO).launch {
            printerMutex.withLock {
                val p = barcodePrinter
                val currentPort = barcodePortName
                Log.d(TAG, "resetSharedPrinter() IN-LOCK, currentPort=$currentPort, hasPrinter=${p != null}")

                if (p == null) {
                    Log.d(TAG, "resetSharedPrinter(): no shared printer to close")
                    return@withLock
                }

                // 対象ポートが指定され、現在のポートと異なる場合は閉じない
                if (targetPort != null && currentPort != null && currentPort != targetPort) {
                    Log.d(TAG, "resetSharedPrinter(): skip, port mismatch (current=$currentPort, target=$targetPort)")
                    return@withLock
                }

                try {
                    Log.w(TAG, "resetSharedPrinter(): closing shared printer for $currentPort")
                    p.closeAsync().await()
                } catch (e: Exception) {
                    Log.w(TAG, "resetSharedPrinter(): close error", e)
                } finally {
                    barcodePrinter = null
                    barcodePortName = null
                    Log.d(TAG, "resetSharedPrinter(): shared printer cleared")
                }
            }
        }
    }

    // バーコードリーダー入力のdelegate
    private val barcodeInputDelegate = object : InputDeviceDelegate {

        // Connection changes go to JS as "barcodeStatus" events carrying a boolean "connected".
        override fun onConnected() {
            Log.d(TAG, "Barcode input device connected")
            val obj = JSObject()
            obj.put("connected", true)
            notifyListeners("barcodeStatus", obj)
        }

        override fun onDisconnected() {
            Log.d(TAG, "Barcode input device disconnected")
            val obj = JSObject()
            obj.put("connected", false)
            notifyListeners("barcodeStatus", obj)
        }

        override fun onDataReceived(data: List<Byte>) {
            // The bytes are decoded as UTF-8 and trimmed, and also sent raw; Byte.toInt keeps the
            // sign, so a byte 0xE3 arrives in JS as -29. "length" counts bytes, not characters of
            // text.
            val text = String(data.toByteArray(), Charsets.UTF_8).trim()
            val bytesArray = JSArray()
            for (b in data) {
                bytesArray.put(b.toInt())
            }

            Log.d(TAG, "Barcode data received: [$text], len=${data.size}")

            val obj = JSObject()
            obj.put("text", text)
            obj.put("length", data.size)
            obj.put("bytes", bytesArray)

            notifyListeners("barcodeData", obj)
        }

        // Errors also use the "barcodeStatus" event, but with an "error" key in place of
        // "connected", so listeners must check which key is present.
        override fun onCommunicationError(e: StarIO10Exception) {
            Log.e(TAG, "Barcode communication error", e)
            val obj = JSObject()
            obj.put("error", e.message ?: "Barcode communication error")
            notifyListeners("barcodeStatus", obj)
        }
    }

    /**
     * バーコードリスナー開始
     */
    @PluginMethod
    fun startBarcodeListener(call: PluginCall) {
        // Reject is called and its result returned, so the method stops here when portName is
        // missing.
        val portName = call.getString("portName")
            ?: return call.reject("Missing portName")

        Log.d(TAG, "startBarcodeListener() from JS, port = $portName")

        // すでに同じポートで開いていれば再利用
        if (barcodePrinter != null && barcodePortName == portName) {
            Log.d(TAG, "Barcode printer already opened for $portName, reuse connection")
            barcodePrinter!!.inputDeviceDelegate = barcodeInputDelegate
            val ret = JSObject()
            ret.put("success", true)
            call.resolve(ret)
            return
        }

        // 既存のものがあれば閉じる
        barcodePrinter?.let { oldPrinter ->
            Log.d(TAG, "Closing old barcode printer for $barcodePortName")
            // The old printer is closed in the background while its fields are cleared right away,
            // so the new printer is set up without waiting for that close.
            CoroutineScope(Dispatchers.IO).launch {
                closeOldPrinter(this@StarprntPlugin, oldPrinter)
            }
            barcodePrinter = null
            barcodePortName = null
        }

        val (interfaceType, identifier) = parsePort(portName)
        val settings = StarConnectionSettings(interfaceType, identifier)
        val printer = StarPrinter(settings, bridge.context)

        // delegate 設定
        printer.inputDeviceDelegate = barcodeInputDelegate

        // The fields are set before openAsync finishes, so a repeated call for the same port takes
        // the reuse path above. The open takes printerMutex before this returns, so a later
        // withPrinter waits for it.
        barcodePrinter = printer
        barcodePortName = portName

        // The coroutine starts on the calling thread and moves to the IO dispatcher only after its
        // first suspension, for example while waiting for printerMutex or for openAsync.
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                Log.d(TAG, "Opening barcode printer for $portName ...")
                printerMutex.withLock {
                    try {
                        printer.openAsync().await()
                    } catch (e: Exception) {
                        // On open failure the fields are cleared, so the next call builds a new
                        // printer instead of reusing the failed one; a newer printer stays.
                        if (barcodePrinter === printer) {
                            barcodePrinter = null
                            barcodePortName = null
                        }
                        throw e
                    }
                }
                Log.d(TAG, "Barcode printer opened for $portName")

                // Success is reported only after the open has finished.
                withContext(Dispatchers.Main) {
                    resolveStartBarcodeListener(call)
                }
            } catch (e: Exception) {
                Log.e(TAG, "startBarcodeListener error", e)
                withContext(Dispatchers.Main) {
                    rejectStartBarcodeListener(call, e)
                }
            }
        }
    }

    /**
     * 生の文字列に改行とカット命令を付けてそのまま送信して印字
     */
    @PluginMethod
    fun printRawStarprnt(call: PluginCall) {
        val portName = call.getString("portName")
            ?: return call.reject("Missing portName")
        // A missing text prints nothing but the feed and cut bytes.
        val text = call.getString("text") ?: ""

        // 末尾に改行4回と ESC d 1 を追加
        val baseBytes = text.toByteArray(Charsets.UTF_8)
        // 4行改行（改行を4回送る）
        val feedBytes = ByteArray(4) { 0x0A }  
        // ESC d 1
        val cutBytes = byteArrayOf(0x1B, 0x64, 0x01)

        // For text "AB" this yields 2 + 4 + 3 = 9 bytes.
        val rawData = baseBytes + feedBytes + cutBytes

        Log.d(TAG, "printRawStarprnt port=$portName len=${rawData.size}")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                withPrinter(portName) { printer ->
                    printRawData(printer, rawData)
                }
                // The call is resolved only after withPrinter has returned, which for a fresh
                // printer includes the close.
                withContext(Dispatchers.Main) {
                    resolvePrintRawStarprnt(call)
                }
            } catch (e: Exception) {
                Log.e(TAG, "printRawStarprnt error", e)

                // 同一ポートで共有プリンタを占有している場合のみ解放
                resetSharedPrinter(portName)

                withContext(Dispatchers.Main) {
                    rejectPrintRawStarprnt(call, e)
                }
            }
        }
    }

    /**
     * StarXpand: ローカル印字テスト (textで指定された内容を表示)
     * コンポーネント側から call.text に文字列を渡す想定
     */
    @PluginMethod
    fun printTest(call: PluginCall) {
        // printTest does only argument checks here; the build, print and settling of the call
        // happen in runPrintTest.
        val portName = call.getString("portName")
            ?: return call.reject("Missing portName")
        val text = call.getString("text") ?: ""

        Log.d(TAG, "printTest (StarXpand) port=$portName")

        CoroutineScope(Dispatchers.IO).launch {
            runPrintTest(text, portName, call)
        }
    }

    /**
     * StarXpand: ドロワを開ける
     */
    @PluginMethod
    fun openDrawer(call: PluginCall) {
        val portName = call.getString("portName")
            ?: return call.reject("Missing portName")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Both drawer channels get an open action with the same on-time, in one document.
                val ch1 = OpenParameter().setChannel(Channel.No1).setOnTime(200)
                val ch2 = OpenParameter().setChannel(Channel.No2).setOnTime(200)

                val drawer = DrawerBuilder()
                    .actionOpen(ch1)
                    .actionOpen(ch2)

                val doc = DocumentBuilder()
                    .addDrawer(drawer)

                val commands = StarXpandCommandBuilder()
                    .addDocument(doc)
                    .getCommands()

                withPrinter(portName) { printer ->
                    printDrawerCommand(printer, commands)
                }

                withContext(Dispatchers.Main) {
                    resolveOpenDrawer(call)
                }
            } catch (e: Exception) {
                // Errors here are not logged and do not reset the shared printer, unlike
                // printRawStarprnt.
                withContext(Dispatchers.Main) {
                    rejectOpenDrawer(call, e)
                }
            }
        }
    }

    /**
     * Besides reporting status, this method drives the recovery logic that resets the shared
     * printer.
     */
    @PluginMethod
    fun getStatus(call: PluginCall) {
        val portName = call.getString("portName")
            ?: return call.reject("Missing portName")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The status read runs under printerMutex like any print, so it waits for a
                // running job.
                val status = withPrinter(portName) { printer ->
                    getStatusOf(printer)
                }

                // ステータスから出力ブロック条件を検知
                if (
                    status.paperEmpty ||
                    status.coverOpen ||
                    status.hasError
                ) {
                    // The two checks cannot both pass in one call: an error call sets the flag,
                    // and only a later clean call resets. For example, cover open sets the flag,
                    // and the next call with all three false triggers the reset.
                    printerBlockedByError = true
                }

                // 正常復帰したら print channel をリセット
                if (
                    printerBlockedByError &&
                    !status.paperEmpty &&
                    !status.coverOpen &&
                    !status.hasError
                ) {
                    Log.w(TAG, "Printer recovered from error, reset print channel")
                    // The reset is queued, so the flag is cleared before the shared printer is
                    // actually closed.
                    resetSharedPrinter(portName)
                    printerBlockedByError = false
                }

                // paperNearEmpty is passed to JS but has no effect on the blocking flag.
                val out = JSObject()
                out.put("paperEmpty", status.paperEmpty)
                out.put("paperNearEmpty", status.paperNearEmpty)
                out.put("coverOpen", status.coverOpen)
                // The JS key "drawerOpen" carries drawerOpenCloseSignal as it is.
                out.put("drawerOpen", status.drawerOpenCloseSignal)
                out.put("hasError", status.hasError)

                withContext(Dispatchers.Main) {
                    resolveStatus(call, out)
                }
            } catch (e: Exception) {
                Log.e(TAG, "getStatus error", e)
                withContext(Dispatchers.Main) {
                    rejectGetStatus(call, e)
                }
            }
        }
    }

    // --- Bluetooth & Location permission ---
    private fun hasStarPermissions(): Boolean {
        // On Android 12 (API 31) and above all three permissions are needed; below it only fine
        // location is checked.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        return permissions.all { hasPermission(it) }
    }

    /**
     * Asks for the same sets that hasStarPermissions checks, split along the two aliases in the
     * annotation.
     */
    private fun requestAllPermissions(call: PluginCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionForAliases(
                arrayOf("bluetooth", "location"),
                call,
                "permissionCallback"
            )
        } else {
            requestPermissionForAlias("location", call, "permissionCallback")
        }
    }

    /**
     * After a grant this runs discover again with the same call, so that call is settled by
     * discover.
     */
    @PermissionCallback
    private fun permissionCallback(call: PluginCall) {
        if (hasStarPermissions()) {
            discover(call)
        } else {
            call.reject("Bluetooth / Location permission denied")
        }
    }

    /**
     * JS: forceClose()
     */
    @PluginMethod
    fun forceClose(call: PluginCall) {
        // forceClosePrinter resolves right away; the close itself has not yet run when JS gets the
        // result.
        CoroutineScope(Dispatchers.Main).launch {
            forceClosePrinter(call)
        }
    }

    /**
     * Closes the shared printer (the close itself runs later, see [resetSharedPrinter]) and
     * resolves `{success: true}`.
     */
    private fun forceClosePrinter(call: PluginCall) {
        resetSharedPrinter()
        resolveForceClose(call)
    }

    /**
     * "BT:xxxx" / "TCP:xxxx" / "USB:..." から InterfaceType を取得する。
     * （未知の場合は Unknown）
     */
    private fun interfaceTypeFromPort(port: String): InterfaceType {
        // Uses the same case-insensitive prefix rules as parsePort but returns only the type.
        return when {
            port.startsWith("BT:", ignoreCase = true) -> InterfaceType.Bluetooth
            port.startsWith("TCP:", ignoreCase = true) -> InterfaceType.Lan
            port.startsWith("USB:", ignoreCase = true) -> InterfaceType.Usb
            else -> InterfaceType.Unknown
        }
    }
    /**
     * Missing lines are sent as empty strings.
     */
    @PluginMethod
    fun showCustomerText(call: PluginCall) {
        val portName = call.getString("portName")
            ?: return call.reject("Missing portName")
        val line1 = call.getString("line1") ?: ""
        val line2 = call.getString("line2") ?: ""

        Log.d(TAG, "showCustomerText port=$portName line1='$line1' line2='$line2'")

        CoroutineScope(Dispatchers.IO).launch {
            // The five arguments make this call go to the showCustomerText overload that takes the
            // plugin instance, not back into this method.
            showCustomerText(this@StarprntPlugin, line1, line2, portName, call)
        }
    }
}
