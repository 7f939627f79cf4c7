package logging

import android.util.Log

/**
 * Logs debug messages under one tag.
 */
class TagLogger(private val tag: String) {
    fun log(message: String) {
        Log.d(tag, message)
    }
}
