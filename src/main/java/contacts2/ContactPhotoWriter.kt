/*
 * Writes and removes contact photos through the contacts provider. writePhoto streams the given
 * bytes into a raw contact's display photo. clearPhotos first deletes the contact's photo data
 * rows in one batch, then blanks and deletes the display photo of each listed raw contact. Both
 * open the photo in "rw" mode and close the stream and the descriptor through use.
 */
package contacts2

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.OperationApplicationException
import android.net.Uri
import android.os.RemoteException
import android.provider.ContactsContract
import contacts.BatchOperations
import java.io.IOException

object ContactPhotoWriter {
    @Throws(IOException::class)
    fun writePhoto(
        contentResolver: ContentResolver,
        rawContactId: Long,
        photoData: ByteArray
    ) {
        val photoUri = Uri.withAppendedPath(
            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
            ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
        )
        // Write directly to the photo URI as an output stream
        val fd = contentResolver.openAssetFileDescriptor(photoUri, "rw")
        // When no descriptor is returned, nothing is written and no error is raised; the inner use
        // closes the stream before the outer one closes the descriptor.
        fd?.use { assetFd ->
            assetFd.createOutputStream().use { outputStream ->
                outputStream.write(photoData)
            }
        }
    }

    @Throws(OperationApplicationException::class, RemoteException::class)
    fun clearPhotos(
        contentResolver: ContentResolver,
        contactId: Long,
        rawContactIds: List<Long>
    ) {
        // 1. Delete photo data rows from the Data table
        val dataDeleteSelection =
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?"
        // The selection keys on the aggregate contact id, so it matches the photo rows of all its
        // raw contacts, not only the listed ones.
        val dataDeleteArgs = arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
        val dataDeleteOp = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
            .withSelection(dataDeleteSelection, dataDeleteArgs)
            .build()

        // This batch runs before the loop; an exception from it propagates as declared and the
        // display photos are then left untouched.
        BatchOperations.applyInChunks(
            contentResolver,
            ContactsContract.AUTHORITY,
            listOf(dataDeleteOp)
        )

        // 2. Clear the display photo of each raw contact; a failure for one raw contact is ignored
        rawContactIds.forEach { rawContactId ->
            val photoUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
            )
            // Inside one raw contact, a failure while writing skips the delete for that raw
            // contact as well.
            runCatching {
                val fd = contentResolver.openAssetFileDescriptor(photoUri, "rw")
                fd?.use { assetFd ->
                    assetFd.createOutputStream().use { os ->
                        os.write(ByteArray(0))
                    }
                }
                contentResolver.delete(photoUri, null, null)
            }
        }
    }
}
