/*
 * Inserts a single contact for a Flutter call and replies with its aggregated contact id. dispatch
 * applies the raw contact insert, reads the new raw id from the first result, and then finds the
 * contact that raw contact joined. After that it applies an update to the contact and writes any
 * photo against the raw id. If no contact id is found, nothing more is applied and an error is
 * posted.
 */
package app.contacts3

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import contacts.BatchOperations
import contacts.ContactsMethodHandler
import contacts.CursorReader
import contacts.getMap
import contacts2.ContactPhotoWriter
import contacts2.RawContactLookup
import contacts2.RawContactOperations
import accounts.AccountKey
import model.Contact

class ContactInsertHandler(context: Context, executor: ExecutorService) :
    ContactsMethodHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val contact = Contact.fromMap(call.argument<Map<Any?, Any?>>("contact")!!)
        // A missing account argument falls back to the resolver's default account.
        val account = AccountKey.fromMap(call.getMap("account"))
            ?: RawContactLookup.getDefaultAccount(context.contentResolver)

        val ops = RawContactOperations.buildInsertOperations(contact, account)
        // The first result's URI is taken as the newly inserted raw contact, and its id is parsed
        // from it.
        val rawId = ContentUris.parseId(
            BatchOperations.applyInChunksForResults(context.contentResolver, ContactsContract.AUTHORITY, ops)[0].uri!!
        )

        // Get contact ID
        val contactId = queryContactId(context.contentResolver, rawId)

        if (contactId != null) {
            // When buildUpdateOperation returns null, no update is applied.
            RawContactOperations.buildUpdateOperation(contactId, contact)?.let { updateOps ->
                BatchOperations.applyInChunks(context.contentResolver, ContactsContract.AUTHORITY, listOf(updateOps))
            }

            // Handle photo separately
            contact.photo?.let { photo ->
                val photoBytes = photo.fullSize
                    ?: photo.thumbnail
                photoBytes?.let {
                    ContactPhotoWriter.writePhoto(context.contentResolver, rawId, it)
                }
            }

            postSuccess(result, contactId.toString())
        } else {
            postError(result, "Failed to get contact ID after creation")
        }
    }

    /**
     * Returns null when the query gives no cursor, no matching row, or a null CONTACT_ID.
     */
    private fun queryContactId(
        resolver: ContentResolver, rawId: Long,
    ): Long? {
        return with(CursorReader) {
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts.CONTACT_ID),
                "${ContactsContract.RawContacts._ID} = ?",
                arrayOf(rawId.toString()),
                null
            )?.use {
                // This is a non-local return that exits queryContactId with null when no raw
                // contact row matches.
                if (!it.moveToFirst()) return null
                it.getLongOrNull(ContactsContract.RawContacts.CONTACT_ID)
            }
        }
    }
}
