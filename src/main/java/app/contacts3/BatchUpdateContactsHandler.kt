package app.contacts3

import android.content.ContentProviderOperation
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
 * Updates multiple contacts in batches (up to 200 ops per batch).
 */
class BatchUpdateContactsHandler(
    context: Context,
    executor: ExecutorService
) : ContactsMethodHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val contactsData = call.argument<List<Map<String, Any?>>>("contacts")!!
        val resolver = context.contentResolver

        val contacts = contactsData.map { Contact.fromMap(it) }

        // Collect the IDs of the contacts
        val contactIds = contacts.mapNotNull { it.id }
        // No contact carries an ID, so nothing is written and the call succeeds.
        if (contactIds.isEmpty()) {
            postSuccess(result, null)
            return
        }

        // Collect fields in use
        val fields = ContactFieldSet.fieldsOf(contacts)

        // Pre-load all raw contact IDs
        val rawContactIdsMap = RawContactLookup.getRawContactIdsMap(resolver, contactIds)

        // Check for missing raw contacts
        val missingIds = contactIds.filter { id -> rawContactIdsMap[id].isNullOrEmpty() }
        // These checks run before any write, so one bad ID rejects the whole request with nothing
        // applied.
        if (missingIds.isNotEmpty()) {
            postError(result, "No raw contacts found for contact(s): ${missingIds.joinToString(", ")}")
            return
        }

        // Build contacts map for lookup
        val contactsMap = ContactLoader.getContactsById(resolver, contactIds, fields, rawContactIdsMap)

        // Check for missing contacts
        val foundIds = contactsMap.keys
        val notFoundIds = contactIds.filter { it !in foundIds }
        if (notFoundIds.isNotEmpty()) {
            postError(result, "Contact(s) not found: ${notFoundIds.joinToString(", ")}")
            return
        }

        val allOperations = mutableListOf<ContentProviderOperation>()
        val photoQueue = mutableListOf<Pair<Long, ByteArray>>()
        // Contacts whose stored photos are cleared after the batch
        val photoClearQueue = mutableListOf<Pair<Long, List<Long>>>()
        // Set once an error has been posted. Every later path must stop without posting another
        // result.
        var error: Boolean = false
        val defaultAccount = RawContactLookup.getDefaultAccount(resolver)

        // Helper to apply batch operations in chunks
        fun flushBatch() {
            // On failure the pending operations are kept, but the error flag blocks any later
            // flush.
            if (allOperations.isNotEmpty() && !error) {
                try {
                    BatchOperations.applyInChunks(resolver, ContactsContract.AUTHORITY, allOperations)
                } catch (e: Exception) {
                    postError(result, "Failed to apply batch: ${e.message}")
                    error = true
                    return
                }
                allOperations.clear()
            }
        }

        for (contact in contacts) {
            if (error) break

            val contactId = contact.id
            if (contactId == null) {
                // Earlier contacts may already be written if a flush happened before this point.
                postError(result, "Contact ID is required for update")
                error = true
                break
            }

            // Both lookups are present because every ID passed the missing-ID checks above.
            val rawContactIds = rawContactIdsMap[contactId]!!
            val existingContact = contactsMap[contactId]!!

            // Find the raw contact to update
            val rawContactId = RawContactLookup.findRawContactId(
                resolver = resolver,
                existingContact = existingContact,
                contactId = contactId,
                rawContactIds = rawContactIds,
                defaultAccount = { defaultAccount }
            )

            // Build update operations
            val ops = RawContactOperations.buildOperations(
                resolver = resolver,
                existingContact = existingContact,
                newContact = contact,
                fields = fields,
                rawContactId = rawContactId
            )

            // Check if we need to flush before adding
            if (allOperations.isNotEmpty() && allOperations.size + ops.size > 200) {
                // Flush first so one contact's operations are never split across applied batches.
                // For example, 150 pending plus 60 new gives 210, which is over 200, so the 150
                // are applied first. A contact whose operations alone exceed 200 still joins an
                // empty list.
                flushBatch()
                if (error) break
            }

            allOperations.addAll(ops)

            // Queue photo sync
            val photoBytes = contact.photo?.photoBytes ?: contact.photo?.thumbnailBytes
            if (photoBytes != null) {
                // The full photo is preferred over the thumbnail. It is written only to the chosen
                // raw contact, while clearing covers all of the contact's raw contacts.
                photoQueue.add(rawContactId to photoBytes)
            } else if (existingContact.photo?.thumbnailBytes != null || existingContact.photo?.photoBytes != null) {
                // No new photo but the existing contact has one: clear it after the batch
                photoClearQueue.add(contactId.toLong() to rawContactIds)
            }
        }

        // Applies whatever is left after the loop.
        flushBatch()
        if (error) return

        // Apply all deferred photo writes and clears after the batch.
        for ((rawId, photoBytes) in photoQueue) {
            // Photos are touched only after every batch succeeded. Any error returns before this
            // point.
            ContactPhotoWriter.writePhoto(resolver, rawId, photoBytes)
        }
        for ((cid, rawIds) in photoClearQueue) {
            ContactPhotoWriter.clearPhotos(resolver, cid, rawIds)
        }

        postSuccess(result, null)
    }
}
