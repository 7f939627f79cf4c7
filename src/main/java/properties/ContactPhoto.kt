package properties

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Photo

/**
 * A contact's photo: the full-size image and the thumbnail, either may be absent.
 */
class ContactPhoto(val photoBytes: ByteArray? = null, val thumbnailBytes: ByteArray? = null) {
    val fullSize: ByteArray? get() = photoBytes
    val thumbnail: ByteArray? get() = thumbnailBytes

    /** The images of other win; those it lacks are kept from this photo. */
    fun merge(other: ContactPhoto) = ContactPhoto(other.photoBytes ?: photoBytes, other.thumbnailBytes ?: thumbnailBytes)

    companion object {
        /** Reads the thumbnail behind a contact's photo_thumb_uri; null when there is none or it cannot be read. */
        fun load(resolver: ContentResolver, thumbUri: String?): ContactPhoto? {
            if (thumbUri == null) return null
            val bytes = runCatching { resolver.openInputStream(Uri.parse(thumbUri))?.use { it.readBytes() } }.getOrNull()
            return bytes?.let { ContactPhoto(thumbnailBytes = it) }
        }

        /** Takes the thumbnail of a photo data row; a row without one keeps the current photo. */
        fun fromCursor(cursor: Cursor, current: ContactPhoto?): ContactPhoto? {
            val thumbnail = with(contacts.CursorReader) { cursor.getBlob(Photo.PHOTO) } ?: return current
            return ContactPhoto(current?.photoBytes, thumbnail)
        }
    }
}
