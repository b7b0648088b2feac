// Stand-in for the app's web side and its launch: starts MainActivity under Robolectric with the
// Capacitor host stand-in, makes the web side's calls and prints what comes back.
package cradle.cube.pos

import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.annotation.CapacitorPlugin
import com.starmicronics.stario10.HostDevices
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The web side of a started MainActivity: makes calls on its bridge and takes what comes back
 * while the app's main thread runs.
 */
class WebSide(private val bridge: Bridge) {
    /**
     * Makes the call [method] with the options [json] and returns its `resolve`/`reject` line;
     * events that come meanwhile go to [onEvent].
     */
    fun call(method: String, json: String = "{}", onEvent: (String) -> Unit = {}): String {
        bridge.call(method, json)
        val end = System.currentTimeMillis() + CALL_TIMEOUT_MS
        while (System.currentTimeMillis() < end) {
            val message = next() ?: continue
            if (message.startsWith("event ")) onEvent(message) else return message
        }
        return "$method timeout"
    }

    /** Lets the app run for [ms] milliseconds, handing each event to [onEvent]. */
    fun wait(ms: Long, onEvent: (String) -> Unit) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) next()?.let(onEvent)
    }

    /** Runs the main looper for 10 ms of its clock, then takes a message that comes within 10 ms. */
    private fun next(): String? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        return bridge.toWeb.poll(10, TimeUnit.MILLISECONDS)
    }

    companion object {
        private const val CALL_TIMEOUT_MS = 30_000L

        /** Grants the permissions StarprntPlugin asks for, as a user allowing them would. */
        fun grantPluginPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            *StarprntPlugin::class.java.getAnnotation(CapacitorPlugin::class.java).permissions
                .flatMap { it.strings.toList() }.toTypedArray()
        )

        /** Starts MainActivity as the launcher does and returns its web side. */
        fun start() = WebSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
    }
}

/**
 * The start: `mvn -o -q test -Dtest=StartApp -Dcalls=<file>`. Each line of the file is a web call
 * `<method> <json options>` (the options may be left out) or `wait <ms>`; blank lines and lines
 * starting with `#` are skipped; `printer <control line>` sends the line to the stand-in printer's
 * control port (see [HostDevices.controlLanPrinter]). Each call is printed after `>`, then every event and the
 * call's resolve/reject. The device has Bluetooth switched on with a bonded printer and USB printers
 * attached ([HostDevices]), and the plugin's permissions are granted unless `-Dpermissions=denied`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val lines = File(System.getProperty("calls") ?: return).readLines().map { it.trim() }
        HostDevices.attach(RuntimeEnvironment.getApplication())
        if (System.getProperty("permissions") != "denied") WebSide.grantPluginPermissions()
        val web = WebSide.start()
        for (line in lines.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val parts = line.split(Regex("\\s+"), 2)
            val arg = parts.getOrElse(1) { "{}" }
            when (parts[0]) {
                "wait" -> web.wait(arg.toLong(), ::println)
                "printer" -> println(HostDevices.controlLanPrinter(arg))
                else -> println(web.call(parts[0], arg, ::println))
            }
        }
    }
}
