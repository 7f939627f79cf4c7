/*
 * Common contract for objects that answer one Flutter method call through its result.
 */
package contacts

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface MethodHandler {
    fun handle(call: MethodCall, result: MethodChannel.Result)
}
