/*
 * Reads typed column values from a Cursor by column name, returning null, or a default for
 * strings, when the column is absent or the read throws. Column indices are looked up once per
 * cursor and name and kept in a weakly keyed cache, so a cursor that is no longer referenced drops
 * its entry. The plain functions that take a cursor argument just forward to the extension
 * functions.
 */
package contacts

import android.database.Cursor
import java.util.WeakHashMap

internal object CursorReader {
    private val cursorColumnCache = WeakHashMap<Cursor, MutableMap<String, Int>>()

    internal fun Cursor.getIntegerOrNull(columnName: String): Int? {
        return getColumnIndex(this, columnName).takeIf { it >= 0 }
            ?.let { runCatching { getInt(it) }.getOrNull() }
    }

    internal fun Cursor.getLongOrNull(columnName: String): Long? {
        return getColumnIndex(this, columnName).takeIf { it >= 0 }
            ?.let { runCatching { getLong(it) }.getOrNull() }
    }

    internal fun Cursor.getStringOrEmpty(columnName: String, default: String = ""): String {
        return getString(columnName) ?: default
    }

    internal fun Cursor.getString(columnName: String): String? {
        // Inside this extension, getString(it) with an Int resolves to Cursor's own member, not
        // back to this function.
        return getColumnIndex(this, columnName).takeIf { it >= 0 }
            ?.let { runCatching { getString(it) }.getOrNull() }
    }

    internal fun Cursor.getBlob(columnName: String): ByteArray? {
        return getColumnIndex(this, columnName).takeIf { it >= 0 }
            ?.let { runCatching { getBlob(it) }.getOrNull() }
    }

    @JvmName("getStringPlain")
    internal fun getString(cursor: Cursor, columnName: String): String? = cursor.getString(columnName)
    internal fun getString(cursor: Cursor, columnName: String, default: String): String = cursor.getString(columnName) ?: default
    internal fun getStringOrNull(cursor: Cursor, columnName: String): String? = cursor.getString(columnName)
    internal fun getStringOrDefault(cursor: Cursor, columnName: String, default: String = ""): String = cursor.getStringOrEmpty(columnName, default)
    internal fun getInteger(cursor: Cursor, columnName: String): Int? = cursor.getIntegerOrNull(columnName)
    internal fun getLong(cursor: Cursor, columnName: String): Long? = cursor.getLongOrNull(columnName)

    /**
     * Missing columns are cached as -1 too, so the callers' it >= 0 check maps them to null on
     * every later call without asking the cursor again.
     */
    internal fun getColumnIndex(cursor: Cursor, columnName: String): Int {
        val columnMap = synchronized(cursorColumnCache) {
            cursorColumnCache.getOrPut(cursor) { mutableMapOf() }
        }
        return columnMap.getOrPut(columnName) {
            cursor.getColumnIndex(columnName)
        }
    }
}
