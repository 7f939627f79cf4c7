/*
 * Writes and reads a Preferences DataStore file through PreferenceKeys and an edit call. withStore
 * opens a store on one temp file, runs the block, then cancels the store's scope, so each step
 * sees the file as the previous store left it. One test writes a key of each type and reads them
 * all back through a fresh store. The other checks that an edit whose transform throws changes
 * nothing.
 */
package preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PreferencesEditTest {
    /**
     * A fresh temp directory per test instance, so no test sees another's file.
     */
    private val file = File(Files.createTempDirectory("prefs").toFile(), "settings.preferences_pb")

    private fun <T> withStore(block: suspend (DataStore<Preferences>) -> T): T = runBlocking {
        val job = SupervisorJob()
        try {
            block(PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) { file })
        } finally {
            // Cancelling and joining the job ends the store's scope before a second store opens
            // the same file, since DataStore allows only one active store per file in a process.
            job.cancelAndJoin()
        }
    }

    @Test
    fun keysOfEveryTypeAreWrittenToTheFileAndReadBack() {
        withStore { store ->
            store.edit {
                it[PreferenceKeys.booleanKey("b")] = true
                it[PreferenceKeys.bytesKey("y")] = byteArrayOf(1, 2)
                it[PreferenceKeys.doubleKey("d")] = 2.5
                it[PreferenceKeys.floatKey("f")] = 1.5f
                it[PreferenceKeys.intKey("i")] = 7
                // 2^40 does not fit in an Int, so this checks that the value is kept as a Long.
                it[PreferenceKeys.longKey("l")] = 1L shl 40
                it[PreferenceKeys.stringKey("s")] = "text"
                it[PreferenceKeys.stringSetKey("ss")] = setOf("a", "b")
            }
        }
        // A second store on the same file reads what the first one wrote.
        val read = withStore { it.data.first() }
        assertEquals(true, read[PreferenceKeys.booleanKey("b")])
        assertArrayEquals(byteArrayOf(1, 2), read[PreferenceKeys.bytesKey("y")])
        assertEquals(2.5, read[PreferenceKeys.doubleKey("d")]!!, 0.0)
        assertEquals(1.5f, read[PreferenceKeys.floatKey("f")]!!, 0f)
        assertEquals(7, read[PreferenceKeys.intKey("i")])
        assertEquals(1L shl 40, read[PreferenceKeys.longKey("l")])
        assertEquals("text", read[PreferenceKeys.stringKey("s")])
        assertEquals(setOf("a", "b"), read[PreferenceKeys.stringSetKey("ss")])
    }

    @Test
    fun aThrowingTransformWritesNothing() {
        withStore { store ->
            store.edit { it[PreferenceKeys.intKey("i")] = 1 }
            // runCatching swallows the error, and the edit's changes to both i and s must be
            // dropped.
            runCatching { store.edit { it[PreferenceKeys.intKey("i")] = 2; it[PreferenceKeys.stringKey("s")] = "x"; error("stop") } }
            val read = store.data.first()
            assertEquals(1, read[PreferenceKeys.intKey("i")])
            assertFalse(read.contains(PreferenceKeys.stringKey("s")))
        }
    }
}
