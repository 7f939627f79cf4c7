/*
 * Updates one existing contact from a method-channel call: the incoming map becomes a Contact, its
 * raw contact IDs and current stored state are loaded, and RawContactOperations turns the
 * difference into provider operations on a single chosen raw contact. Those operations are applied
 * first, and the photo is written or cleared in a separate step afterwards. Each failed check
 * posts an error and returns before any write happens.
 */
package app.contacts3

import android.content.Context
import android.provider.ContactsContract
import contacts.BatchOperations
import contacts.ContactsMethodHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import model.Contact
import contacts2.ContactFieldSet
import contacts2.ContactLoader
import contacts2.ContactPhotoWriter
import contacts2.RawContactLookup
import contacts2.RawContactOperations

/**
 * Updates an existing contact with all specified fields.
 */
class UpdateContactHandler(
    context: Context,
    executor: ExecutorService
) : ContactsMethodHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val contactData = call.argument<Map<String, Any?>>("contact")!!
        val contact = Contact.fromMap(contactData)

        val contactId = contact.id
        // Without an ID there is nothing to match against stored rows, so the call stops here
        // before touching the resolver.
        if (contactId == null) {
            postError(result, "Contact ID is required for update")
            return
        }

        // Collect fields in use
        val fields = ContactFieldSet.fields(contact)

        val resolver = context.contentResolver

        // Get raw contact IDs
        val rawContactIds = RawContactLookup.getRawContactIds(resolver, contactId)
        // An ID with no raw contacts cannot be edited; failing here keeps findRawContactId from
        // receiving an empty list.
        if (rawContactIds.isEmpty()) {
            postError(result, "No raw contacts found for contact: $contactId")
            return
        }

        // Load existing contact
        val existingContact = ContactLoader.getContactById(
            resolver, contactId, fields, null, rawContactIds
        )
        // The existing contact is loaded with the same field set as the update, so old and new
        // values are read for the same fields when the operations are built.
        if (existingContact == null) {
            postError(result, "Contact not found: $contactId")
            return
        }

        // Find the raw contact to update
        val rawContactId = RawContactLookup.findRawContactId(
            resolver = resolver,
            existingContact = existingContact,
            contactId = contactId,
            rawContactIds = rawContactIds,
            defaultAccount = { RawContactLookup.getDefaultAccount(resolver) }
        )

        // Build update operations
        val ops = RawContactOperations.buildOperations(
            resolver = resolver,
            existingContact = existingContact,
            newContact = contact,
            fields = fields,
            rawContactId = rawContactId
        )

        // Apply operations
        BatchOperations.applyInChunks(resolver, ContactsContract.AUTHORITY, ops)

        // Handle photo update
        val photoBytes = contact.photo?.photoBytes ?: contact.photo?.thumbnailBytes
        // The full-size photo wins over the thumbnail when both are set; the write targets the
        // same raw contact the field operations went to.
        if (photoBytes != null) {
            ContactPhotoWriter.writePhoto(resolver, rawContactId, photoBytes)
        } else if (existingContact.photo?.thumbnailBytes != null || existingContact.photo?.photoBytes != null) {
            // No new photo but the existing contact has one: clear it across its raw contacts.
            // A contact without a stored photo is skipped.
            ContactPhotoWriter.clearPhotos(resolver, contactId.toLong(), rawContactIds)
        }

        postSuccess(result, null)
    }
}
