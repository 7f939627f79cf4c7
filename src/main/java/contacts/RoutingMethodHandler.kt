/*
 * Forwards each call to the handler registered under its method name, and answers notImplemented
 * when no handler is found. handlers() is called again for every call.
 */
package contacts

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal abstract class RoutingMethodHandler : MethodHandler {
    protected abstract fun handlers(): Map<String, MethodHandler>

    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        handlers()[call.method]?.handle(call, result) ?: result.notImplemented()
    }
}
