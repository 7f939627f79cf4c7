package testing

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Records the reply to one method call, as Dart would receive it. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode; message = errorMessage; done = true
    }

    override fun notImplemented() { notImplemented = true; done = true }

    /** Runs the main looper until the reply has come back (replies are posted to it). */
    fun await(timeoutMs: Long = 10_000): Reply {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "no reply" }
            if (!done) Thread.sleep(5)
        }
        return this
    }
}
