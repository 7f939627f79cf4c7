/*
 * Reads MediaStore audio columns for a ringtone URI through the content resolver into plain maps,
 * and maps category names to RingtoneManager type constants. extractMetadata always returns the
 * URI string and, when asked, merges in what queryAudioMetadata finds. getRingtoneCategory
 * separately queries the three IS_* flag columns, and categoryToCode turns the resulting name into
 * a type constant.
 */
package ringtone

import android.content.Context
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/**
 * Metadata extraction for system ringtones
 */
object RingtoneMetadata {
    
    /**
     * Extract metadata from a ringtone URI
     */
    fun extractMetadata(
        context: Context,
        uri: Uri,
        title: String?,
        uriType: String?,
        hasMetadata: Boolean
    ): MutableMap<String, Any?> {
        // Set first so the map holds at least this key when metadata is not requested or the query
        // yields nothing; queryAudioMetadata never produces a uri key, so putAll cannot overwrite
        // it.
        val info = mutableMapOf<String, Any?>("uri" to uri.toString())
        
        if (hasMetadata) {
            val queried = queryAudioMetadata(context, uri, title, uriType)
            if (queried != null) {
                info.putAll(queried)
            }
        }
        
        return info
    }
    
    /**
     * Null when the resolver returns no cursor or no row; otherwise only the first row is read,
     * with the caller's title and type added.
     */
    fun queryAudioMetadata(
        context: Context,
        uri: Uri,
        title: String?,
        uriType: String?
    ): Map<String, Any>? {
        val projection = arrayOf(
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.SIZE,
            MediaStore.Audio.AudioColumns.DATE_ADDED,
            MediaStore.Audio.AudioColumns.DATE_MODIFIED,
            MediaStore.Audio.AudioColumns.MIME_TYPE
        )
        
        val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
        
        // use closes the cursor on every path, including the return from inside the block.
        cursor?.use {
            if (it.moveToFirst()) {
                val info = mutableMapOf<String, Any>()
                
                // Add title and type if provided
                title?.let { info["title"] = it }
                uriType?.let { info["type"] = it }
                
                // Check for haptic channels if available
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Added only on TIRAMISU or later, so on older releases the key is absent
                    // rather than false.
                    val hasHaptic = RingtoneManager.hasHapticChannels(context, uri)
                    info["hasHapticChannels"] = hasHaptic
                }
                
                // Extract audio metadata
                val columns = listOf(
                    MediaStore.Audio.AudioColumns.TITLE to "mediaTitle",
                    MediaStore.Audio.AudioColumns.ARTIST to "artist",
                    MediaStore.Audio.AudioColumns.ALBUM to "album",
                    MediaStore.Audio.AudioColumns.DURATION to "duration",
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME to "displayName",
                    MediaStore.Audio.AudioColumns.SIZE to "size",
                    MediaStore.Audio.AudioColumns.DATE_ADDED to "dateAdded",
                    MediaStore.Audio.AudioColumns.DATE_MODIFIED to "dateModified",
                    MediaStore.Audio.AudioColumns.MIME_TYPE to "mimeType"
                )
                
                // TITLE goes under mediaTitle so it cannot overwrite the caller-supplied title.
                for ((columnName, mapKey) in columns) {
                    val index = it.getColumnIndex(columnName)
                    // A column the provider lacks (index -1) or holds as NULL leaves its key out
                    // instead of storing null.
                    if (index >= 0 && !it.isNull(index)) {
                        // The four numeric columns are read as Long, for example a SIZE of 52000
                        // becomes 52000L under size; the rest are read as strings.
                        val value = when (mapKey) {
                            "duration", "size", "dateAdded", "dateModified" -> 
                                it.getLong(index)
                            else -> 
                                it.getString(index)
                        }
                        info[mapKey] = value
                    }
                }
                
                // Empty only when there is no title or type, the release is before TIRAMISU, and
                // every column is missing or NULL.
                return if (info.isNotEmpty()) info else null
            }
        }
        return null
    }
    
    /**
     * Determine the ringtone category from its URI properties
     */
    fun getRingtoneCategory(
        context: Context,
        uri: Uri
    ): String? {
        val projection = arrayOf(
            MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM
        )
        
        val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
        
        cursor?.use {
            if (it.moveToFirst()) {
                val columns = listOf(
                    MediaStore.Audio.AudioColumns.IS_RINGTONE to "ringtone",
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION to "notification",
                    MediaStore.Audio.AudioColumns.IS_ALARM to "alarm"
                )
                
                // Flags are tested in ringtone, notification, alarm order, so a sound flagged as
                // both ringtone and alarm reports ringtone.
                for ((columnName, categoryName) in columns) {
                    val index = it.getColumnIndex(columnName)
                    if (index >= 0 && 1 == it.getInt(index)) {
                        return categoryName
                    }
                }
            }
        }
        // Null when there is no cursor, no row, or no flag equal to 1.
        return null
    }
    
    /**
     * Convert category string to RingtoneManager type constant
     */
    fun categoryToCode(category: String?): Int {
        // Matching ignores case, so ALARM gives TYPE_ALARM; null or any unknown name gives
        // TYPE_ALL.
        return when (category?.lowercase()) {
            "ringtone" -> RingtoneManager.TYPE_RINGTONE
            "notification" -> RingtoneManager.TYPE_NOTIFICATION
            "alarm" -> RingtoneManager.TYPE_ALARM
            else -> RingtoneManager.TYPE_ALL
        }
    }
}
