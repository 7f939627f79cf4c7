/*
 * Inserts a list of contacts into one account for a Flutter call and replies with their new
 * contact ids in input order. Insert operations build up and are flushed before a group would pass
 * 200 operations. Each flush applies the inserts, looks up which contact each new raw contact
 * joined, applies updates to those contacts and writes photos by raw id. The pending lists run in
 * parallel and are reset together. The error flag stops all later work once an error has been
 * posted.
 */
package app.contacts3

import android.content.ContentProviderOperation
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
import contacts2.ContactPhotoWriter
import contacts2.RawContactLookup
import contacts2.RawContactOperations
import accounts.AccountKey
import model.Contact

class ContactBatchInsertHandler(context: Context, executor: ExecutorService) :
    ContactsMethodHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val contacts = call.argument<List<Map<Any?, Any?>>>("contacts")!!
            .map { Contact.fromMap(it) }

        val resolver = context.contentResolver
        val accountRaw = call.argument<Map<Any?, Any?>>("account")
        // An absent or unreadable account map falls back to the resolver's default account.
        val account = AccountKey.fromMap(accountRaw)
            ?: RawContactLookup.getDefaultAccount(resolver)

        val ids = mutableListOf<String>()

        val isYieldPoint: (Int) -> Boolean = { i -> BatchOperations.isBatchBoundary(i) }
        var ops = mutableListOf<ContentProviderOperation>()
        // Index in ops where each pending contact's operations begin, kept in the same order as
        // contactBatch.
        var rawIndexStarts = mutableListOf<Int>()
        var contactBatch = mutableListOf<Contact>()
        // Pairs of a contact's position within contactBatch and the photo bytes to write for it.
        val photoBatch = mutableListOf<Pair<Int, ByteArray>>()
        // Set after an error reply, so the result is answered only once and no later flush or
        // success reply happens.
        var error = false

        // Inserts the pending raw contacts, then applies their contact operations and photos
        fun flushPending() {
            if (ops.isNotEmpty() && !error) {
                val results =
                    BatchOperations.applyInChunksForResults(resolver, ContactsContract.AUTHORITY, ops)
                // The result at each contact's first operation index is read as the new raw
                // contact's URI, and its id is parsed from it.
                val idList = rawIndexStarts.map { ContentUris.parseId(results[it].uri!!) }
                val rawToContact = mapRawToContactIds(resolver, idList)

                // Every raw id must map to a contact id, because the update step and the reply
                // both use rawToContact[rawId]!!.
                if (idList.any { it !in rawToContact }) {
                    val missing = idList.count { it !in rawToContact }
                    postError(
                        result,
                        "Failed to get contact IDs for $missing raw contact(s)"
                    )
                    error = true
                    return
                }

                val updateOps = mutableListOf<ContentProviderOperation>()
                // zip pairs each pending contact with its raw id in order. Contacts for which no
                // update operation is built are skipped.
                contactBatch.zip(idList).forEach { (contact, rawId) ->
                    RawContactOperations.buildUpdateOperation(
                        rawToContact[rawId]!!,
                        contact
                    )?.let { updateOps.add(it) }
                }
                BatchOperations.applyInChunks(resolver, ContactsContract.AUTHORITY, updateOps)

                photoBatch.forEach { (offset, photo) ->
                    val rawId = idList[offset]
                    ContactPhotoWriter.writePhoto(resolver, rawId, photo)
                }

                // The reply holds aggregated contact ids as strings, not raw ids.
                ids.addAll(idList.map { rawToContact[it]!!.toString() })

                // The lists are swapped for new ones after a successful flush so that the next
                // group's indices start again at 0.
                ops = mutableListOf()
                rawIndexStarts = mutableListOf()
                contactBatch = mutableListOf()
                photoBatch.clear()
            }
        }

        for (contact in contacts) {
            if (error) return
            // Both index arguments are this contact's start position in ops. If a flush follows,
            // these operations are discarded and rebuilt, because their indices assume the old
            // list.
            val rawIndexStart = ops.size
            val contactOps = RawContactOperations.buildInsertOperations(
                contact, account, rawIndexStart, ops.size, isYieldPoint
            )

            // Example: with 150 pending operations and a contact needing 60, 210 > 200, so the
            // pending group is flushed and the contact is rebuilt to start at 0. A contact larger
            // than 200 operations on an empty list is added alone without a flush.
            if (ops.isNotEmpty() && ops.size + contactOps.size > 200) {
                flushPending()

                if (error) return

                // Rebuild with fresh indices after flush
                val rebuildRawIndexStart = ops.size
                val rebuiltOps = RawContactOperations.buildInsertOperations(
                    contact,
                    account,
                    rebuildRawIndexStart,
                    ops.size,
                    isYieldPoint
                )

                rawIndexStarts.add(rebuildRawIndexStart)
                contactBatch.add(contact)
                ops.addAll(rebuiltOps)
            } else {
                rawIndexStarts.add(rawIndexStart)
                contactBatch.add(contact)
                ops.addAll(contactOps)
            }

            contact.photo?.let { photo ->
                val bytes = photo.fullSize
                    ?: photo.thumbnail
                // Records the contact's position in the current batch so that flushPending can
                // find its raw id through idList[offset]. Full-size bytes are preferred over the
                // thumbnail.
                bytes?.let { photoBatch.add(contactBatch.size - 1 to it) }
            }
        }
        // Applies whatever remains. With an empty contact list nothing is applied and the reply is
        // an empty list.
        flushPending()

        if (!error) {
            // Return all created contact IDs
            postSuccess(result, ids)
        }
    }

    /**
     * Runs one query with an IN clause over all raw ids and returns a map from raw id to contact
     * id. A null cursor or an empty input gives an empty map.
     */
    private fun mapRawToContactIds(
        resolver: ContentResolver,
        rawIds: List<Long>,
    ): Map<Long, Long> {
        if (rawIds.isEmpty()) return emptyMap()
        return with(CursorReader) {
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID),
                "${ContactsContract.RawContacts._ID} IN (${rawIds.joinToString(
                    ","
                ) { "?" }})",
                rawIds.map { it.toString() }.toTypedArray(),
                null
            )?.use { cursor ->
                val pairs: List<Pair<Long, Long>?> = if (!cursor.moveToFirst()) {
                    emptyList()
                } else {
                    buildList {
                        do {
                            add(
                                cursor.getLongOrNull(ContactsContract.RawContacts._ID)?.let { rawId ->
                                    cursor.getLongOrNull(ContactsContract.RawContacts.CONTACT_ID)?.let { contactId ->
                                        rawId to contactId
                                    }
                                }
                            )
                        } while (cursor.moveToNext())
                    }
                }
                // Rows where either column read as null are dropped, so their raw ids are missing
                // from the map.
                pairs.filterNotNull().toMap()
            } ?: emptyMap()
        }
    }
}
