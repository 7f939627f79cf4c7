/*
 * Database-creation hook whose default onCreate does nothing, so overriding is optional.
 */
package room.callback

import androidx.sqlite.db.SupportSQLiteDatabase

interface DatabaseCallback {
    fun onCreate(db: SupportSQLiteDatabase) { }
}
