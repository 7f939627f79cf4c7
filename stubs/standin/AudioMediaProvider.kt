// Stand-in for Android's media provider (authority "media"), which Robolectric does not have. It
// serves the audio rows of content://media/<volume>/audio/media[/<id>] with the MediaStore audio
// columns and the is_ringtone/is_notification/is_alarm flags, kept in an in-memory SQLite table;
// rows are added with ContentResolver.insert.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class AudioMediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT, " +
                "duration INTEGER, _display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, " +
                "mime_type TEXT, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, " +
                "is_alarm INTEGER DEFAULT 0)"
        )
        return true
    }

    /** A URI ending in an id reads that row; otherwise the selection applies. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        return if (id != null) {
            db.query("audio", projection, "_id = ?", arrayOf(id.toString()), null, null, sortOrder)
        } else {
            db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
