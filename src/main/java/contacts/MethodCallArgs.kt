/*
 * Reads method-call arguments by key, relying on argument's cast except in getBoolean, which
 * checks the value's type itself.
 */
package contacts

import io.flutter.plugin.common.MethodCall

internal fun MethodCall.getMap(key: String): Map<*, *>? {
    return argument(key)
}

internal fun MethodCall.getString(key: String): String? {
    return argument(key)
}

internal fun MethodCall.getInteger(key: String): Int? {
    return argument(key)
}

internal fun MethodCall.getBoolean(key: String, default: Boolean): Boolean {
    // 1 or 5L give true and 0 gives false; anything else, including a missing key, yields default.
    return when (val value = (arguments as? Map<*, *>)?.get(key)) {
        is Boolean -> value
        is Int -> value != 0
        is Long -> value != 0L
        else -> default
    }
}
