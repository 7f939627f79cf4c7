package testing

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import com.lorvavio.call.calling.CallingPlugin
import io.flutter.embedding.engine.HostMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CallServer

/**
 * App instances with the calling plug-in attached, the call server stand-in, and the system's part
 * (see [Screens]).
 */
class CallHost : AutoCloseable {
    val server = CallServer.start()
    val app: Application = RuntimeEnvironment.getApplication()
    private val messengers = mutableMapOf<String, HostMessenger>()
    private val screens = Screens(app)

    /** Sends a calling method as Dart would from [appName]; "\${server}" becomes the server's URL. */
    fun call(appName: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val messenger = messengers.getOrPut(appName) {
            HostMessenger().also { CallingPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, it)) }
        }
        val args = arguments?.mapValues { (_, v) -> if (v == "\${server}") server.url else v }
        return Reply().also { messenger.invokeMethod("calling", method, args, it) }.await().also { screens.launch(appName) }
    }

    fun screen(appName: String): Activity? = screens.top(appName)

    fun changeConfiguration(appName: String) = screens.changeConfiguration(appName)

    fun <T : View> view(appName: String, id: String): T = screen(appName)!!.findViewById(app.resources.getIdentifier(id, "id", app.packageName))

    fun click(appName: String, id: String) {
        view<View>(appName, id).performClick()
        screens.launch(appName)
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            screens.apps.forEach(screens::launch)
            Thread.sleep(20)
        }
    }

    /** Ends the calls still open, as their users would, so no socket outlives this host's server. */
    override fun close() {
        screens.apps.mapNotNull(::screen).forEach { it.findViewById<View?>(app.resources.getIdentifier("btnEndCall", "id", app.packageName))?.performClick() }
        server.stop()
    }
}
