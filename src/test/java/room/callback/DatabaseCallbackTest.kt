/*
 * Checks that a DatabaseCallback's onCreate runs on a new database opened through the framework
 * SupportSQLiteOpenHelper. The helper's version 1 callback forwards onCreate to it, and the test
 * then looks for the created table in sqlite_master.
 */
package room.callback

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseCallbackTest {

    @Test
    fun theFrameworkHelperHandsTheCreatedDatabaseToTheCallback() {
        val callback = object : DatabaseCallback {
            override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL("CREATE TABLE note (id INTEGER PRIMARY KEY, text TEXT)")
        }
        val config = SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication())
            .name("notes.db")
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) = callback.onCreate(db)
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            })
            .build()
        // Asking for the writable database opens notes.db. Since the file has no schema yet, the
        // helper calls onCreate, which creates the note table.
        val db = FrameworkSQLiteOpenHelperFactory().create(config).writableDatabase
        // A count of 1 shows that the table exists.
        db.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'note'").use { assertEquals(1, it.count) }
    }
}
