/*
 * Checks RingtoneMetadata against rows that each test inserts through the content resolver into
 * AudioMediaProvider, which is registered under the media authority. extractMetadata builds a map
 * from a ringtone URI and an audio row, getRingtoneCategory picks a category from a row's flag
 * columns, and categoryToCode turns a category name into a RingtoneManager type.
 */
package ringtone

import android.content.ContentValues
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AudioMediaProvider

@RunWith(RobolectricTestRunner::class)
class RingtoneMetadataTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    init {
        Robolectric.setupContentProvider(AudioMediaProvider::class.java, "media")
    }

    private fun audio(vararg values: Pair<String, Any?>): Uri {
        val row = ContentValues()
        // Strings are stored as text and every other value is cast to Long?, so a null value
        // stores a null column and an Int would fail the cast; that is why flags are written as
        // 1L.
        values.forEach { (k, v) -> if (v is String) row.put(k, v) else row.put(k, v as Long?) }
        // insert returns the new row's URI, and the !! fails the test at once if the provider
        // returns null.
        return app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row)!!
    }

    @Test
    fun extractMetadataPutsEveryNonNullColumnUnderItsKey() {
        val uri = audio("title" to "Chime", "artist" to null, "duration" to 1500L, "_size" to 2048L, "mime_type" to "audio/ogg")
        // The passed name becomes "title" while the row's title comes back as "mediaTitle". The
        // null artist leaves no key, and "_size" and "mime_type" come back as "size" and
        // "mimeType".
        val info = RingtoneMetadata.extractMetadata(app, uri, "My chime", "system", true)
        assertEquals(
            mapOf("uri" to uri.toString(), "title" to "My chime", "type" to "system", "hasHapticChannels" to false,
                "mediaTitle" to "Chime", "duration" to 1500L, "size" to 2048L, "mimeType" to "audio/ogg"),
            info,
        )
    }

    @Test
    fun extractMetadataKeepsOnlyTheUriWithoutMetadataOrRow() {
        val uri = audio("title" to "Chime")
        // With the last argument false, only "uri" is kept even though the row exists.
        assertEquals(mapOf("uri" to uri.toString()), RingtoneMetadata.extractMetadata(app, uri, "t", "x", false))
        // No row with id 99 is inserted here, so even with the last argument true the result is
        // just "uri".
        val missing = Uri.parse("content://media/external/audio/media/99")
        assertEquals(mapOf("uri" to missing.toString()), RingtoneMetadata.extractMetadata(app, missing, "t", "x", true))
    }

    @Test
    fun getRingtoneCategoryTakesTheFirstFlagInListOrder() {
        // With both flags set, "notification" wins, so notification is tried before alarm.
        assertEquals("notification", RingtoneMetadata.getRingtoneCategory(app, audio("is_notification" to 1L, "is_alarm" to 1L)))
        assertEquals("alarm", RingtoneMetadata.getRingtoneCategory(app, audio("is_alarm" to 1L)))
        // A row with no flag column set gives null rather than a default category.
        assertNull(RingtoneMetadata.getRingtoneCategory(app, audio("title" to "plain")))
    }

    @Test
    fun categoryToCodeIgnoresCaseAndDefaultsToAll() {
        assertEquals(RingtoneManager.TYPE_RINGTONE, RingtoneMetadata.categoryToCode("RingTone"))
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, RingtoneMetadata.categoryToCode("notification"))
        assertEquals(RingtoneManager.TYPE_ALARM, RingtoneMetadata.categoryToCode("ALARM"))
        // Any name other than ringtone, notification or alarm falls back to TYPE_ALL, and so does
        // null.
        assertEquals(RingtoneManager.TYPE_ALL, RingtoneMetadata.categoryToCode("music"))
        assertEquals(RingtoneManager.TYPE_ALL, RingtoneMetadata.categoryToCode(null))
    }
}
