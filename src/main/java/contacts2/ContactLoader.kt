/*
 * Loads contacts from the Android contacts provider and turns them into Contact objects. Each
 * lookup first reads Contacts rows into a map of ContactData keyed by contact id, then fills those
 * entries in place: data rows for the requested mime types, raw data rows from ContactDataSource,
 * and, when asked for, raw contact identifiers. Mime-type data loading can split the work across a
 * shared four-thread pool; each worker fills its own map, and only the calling thread merges
 * results. When the only requested mime type is the photo type, the Data query is skipped and the
 * photo is read from the contact's thumbnail URI instead. Contact creation must come before
 * enrichment, because merges and identifier loading only attach to ids already in the map.
 */
package contacts2

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import contacts.BatchOperations
import contacts.CursorReader
import accounts.AccountKey
import model.ContactData
import model.Contact
import model.Identifier
import properties.ContactPhoto
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Singleton, so the executor below is shared by every caller in the process.
 */
internal object ContactLoader {

    /**
     * Four threads matches the four-group cap in partitionMimeTypes, so one call's partitions can
     * all run at once; concurrent callers queue on the same pool.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)

    /** Loads data rows for the given mime types, querying up to four partitions in parallel. */
    fun loadSubset(
        resolver: ContentResolver,
        contactId: String? = null,
        contactIds: List<String>? = null,
        rawContactIds: List<Long>? = null,
        accountFilter: AccountKey? = null,
        properties: Set<String>,
        dataColumns: List<String>,
        mimeTypes: Set<String>,
        contacts: MutableMap<String, ContactData>
    ) {
        // An empty mime-type set yields no partitions, so nothing is queried and the caller's map
        // is left as it was.
        val partitioned = partitionMimeTypes(mimeTypes)
        if (partitioned.isEmpty()) return
        // A single partition runs on the calling thread, so no thread handoff is needed.
        if (partitioned.size == 1) {
            mergeContacts(
                contacts, queryPartition(
                    resolver, contactId, contactIds, rawContactIds, accountFilter,
                    properties, dataColumns, partitioned.single()
                )
            )
            return
        }
        // Each task returns its own fresh map, so worker threads never write to the shared
        // contacts map.
        val futures = partitioned.map { subset ->
            executor.submit<MutableMap<String, ContactData>> {
                queryPartition(
                    resolver, contactId, contactIds, rawContactIds, accountFilter,
                    properties, dataColumns, subset
                )
            }
        }
        // get blocks in submission order; if a worker threw, the ExecutionException surfaces here
        // and later futures are not merged.
        for (future in futures) mergeContacts(contacts, future.get())
    }

    /**
     * Runs one Data query restricted by whichever filters are non-null plus the mime types, and
     * groups the resulting rows by CONTACT_ID into a new map.
     */
    fun queryPartition(
        resolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<Long>?,
        accountFilter: AccountKey?,
        properties: Set<String>,
        dataColumns: List<String>,
        mimeTypes: Set<String>
    ): MutableMap<String, ContactData> {
        val results = mutableMapOf<String, ContactData>()
        val query = ContactSelectionBuilder.buildSelection(
            contactId, contactIds, rawContactIds, accountFilter,
            mimeTypes, resolver
        )
        // A null cursor leaves the map empty; rows whose CONTACT_ID is missing read as "" and are
        // skipped because getOrCreateContact returns null for that.
        resolver.query(ContactsContract.Data.CONTENT_URI, dataColumns.toTypedArray(), query.selection, query.selectionArgs, null)
            ?.use { if (it.moveToFirst()) do { getOrCreateContact(results, CursorReader.getStringOrDefault(it, ContactsContract.Data.CONTACT_ID, ""))?.let { contact -> ContactCursorMapper.addDataRow(it, properties, contact) } } while (it.moveToNext()) }
        return results
    }

    /**
     * Ids not yet in target get a new ContactData first, so every source entry ends up merged into
     * target; entries with an empty id are skipped.
     */
    fun mergeContacts(target: MutableMap<String, ContactData>, source: Map<String, ContactData>) {
        for ((id, contact) in source) getOrCreateContact(target, id)?.mergeFrom(contact)
    }

    /**
     * A photo that fails to load leaves the existing photo untouched; otherwise the new photo is
     * merged into any photo already present.
     */
    fun applyPhoto(contact: ContactData, resolver: ContentResolver, thumbUri: String?) {
        val photo = ContactPhoto.load(resolver, thumbUri) ?: return
        contact.photo = contact.photo?.merge(photo) ?: photo
    }

    /**
     * Reads the device profile contact, following the same steps as getContactById but starting
     * from the profile URI.
     */
    fun getProfile(contentResolver: ContentResolver, properties: Set<String>): Contact? {
        val profileUri = ContactsContract.Profile.CONTENT_URI
        val mimeTypes = ContactQueryHelper.getMimeTypes(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataColumns = ContactQueryHelper.getDataColumns(properties)
        val contacts = mutableMapOf<String, ContactData>()
        // Only the first profile row is used; if the query returns null or no rows, the method
        // returns null.
        val profileContactId = contentResolver.query(
            profileUri,
            ContactQueryHelper.getContactProjection(properties, photoOnly),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = CursorReader.getStringOrDefault(cursor, ContactsContract.Contacts._ID, "")
                contacts.getOrPut(id) { ContactData(id) }.also { contact ->
                    ContactCursorMapper.fillContact(cursor, properties, contact)
                    if (photoOnly)
                        applyPhoto(contact, contentResolver, CursorReader.getString(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
                }
                // The id is the value of the use block and is reused below to scope the data query
                // and the identifier lookup.
                id
            } else null
        } ?: return null
        // Data rows are fetched only when some mime type is requested and the photo was not
        // already taken from the thumbnail.
        if (mimeTypes.isNotEmpty() && !photoOnly)
            loadSubset(contentResolver, profileContactId, null, null, null, properties, dataColumns, mimeTypes, contacts)
        val contact = contacts[profileContactId] ?: return null
        // Replaces any earlier data rows with a fresh read for this contact.
        contact.dataRows = ContactDataSource.getDataRowsFor(contentResolver, profileContactId)
        if (properties.contains("identifiers"))
            loadIdentifiers(contentResolver, listOf(profileContactId), contacts)
        return contact.toContact(properties, contentResolver)
    }

    /**
     * Returns every visible Data row of one contact, grouped by mime type, with each row stored as
     * a map from column name to value.
     */
    fun getContactData(contentResolver: ContentResolver, contactId: String): Map<String, Any>? {
        val contactData = mutableMapOf<String, MutableList<Map<String, Any?>>>()
        contentResolver.query(ContactsContract.Data.CONTENT_URI, null, "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.IN_VISIBLE_GROUP} = 1", arrayOf(contactId), null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    // Values keep their stored type: integers as Long, floats as Double, blobs as
                    // Base64 text without line breaks, and nulls as null.
                    val row = (0 until cursor.columnCount).associate { i ->
                        cursor.getColumnName(i) to when (cursor.getType(i)) {
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i); Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i); Cursor.FIELD_TYPE_BLOB -> Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP); Cursor.FIELD_TYPE_NULL -> null; else -> cursor.getString(i)
                        }
                    }
                    val mimeType = CursorReader.getStringOrDefault(cursor, ContactsContract.Data.MIMETYPE, "")
                    // Rows without a mime type are dropped, so they never form a group.
                    if (mimeType.isNotEmpty()) contactData.getOrPut(mimeType) { mutableListOf() }.add(row)
                } while (cursor.moveToNext())
            }
        }
        // Returns null rather than an empty map when no row had a mime type.
        return if (contactData.isNotEmpty()) contactData else null
    }

    fun getContacts(
        contentResolver: ContentResolver,
        properties: Set<String>,
        filter: Map<*, *>?,
        accountFilter: AccountKey?,
        limit: Int?
    ): List<Contact> {
        // A null list means no filter was applied; an empty list means the filter matched nothing.
        val ids = ContactIdQueries.filterContactIds(contentResolver, filter).contactIds
        // A filter that matched nothing returns no contacts; only a null list means no filter.
        if (ids != null && ids.isEmpty()) return emptyList()
        val queryByIds = ContactSelectionBuilder.buildSelectionByContactIds(ids)
        val mimeTypes = ContactQueryHelper.getMimeTypes(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataColumns = ContactQueryHelper.getDataColumns(properties)
        val contactVisibleIds = mutableListOf<String>()
        val contacts = mutableMapOf<String, ContactData>()
        // Rows are sorted by display name with Unicode collation, and contactVisibleIds records
        // that order, so the returned list follows it.
        contentResolver.query(ContactsContract.Contacts.CONTENT_URI, ContactQueryHelper.getContactProjection(properties, photoOnly), queryByIds.selection, queryByIds.selectionArgs, "${ContactsContract.Contacts.DISPLAY_NAME} COLLATE UNICODE ASC")?.use { cursor -> if (cursor.moveToFirst()) do { getOrCreateContact(contacts, CursorReader.getStringOrDefault(cursor, ContactsContract.Contacts._ID, ""))?.also { contact -> ContactCursorMapper.fillContact(cursor, properties, contact); if (photoOnly) applyPhoto(contact, contentResolver, CursorReader.getString(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)); contactVisibleIds.add(contact.id) } } while (cursor.moveToNext()) }
        // With an account filter, only ids belonging to that account are kept, in display-name
        // order; the set makes each membership test constant time.
        val filteredIds = accountFilter?.let { ContactDataSource.getContactIdsInAccount(contentResolver, it, contactVisibleIds).toSet() }?.let { acc -> contactVisibleIds.filter { it in acc } } ?: contactVisibleIds
        // The limit is applied after the account filter, so it counts only matching contacts: with
        // visible [a, b, c], account ids {b, c} and limit 2, the result is [b, c].
        val finalContactIds = limit?.let { filteredIds.take(it) } ?: filteredIds
        if (finalContactIds.isEmpty()) return emptyList()
        val contactList = mutableListOf<Contact>()
        // Chunks are processed in order and each appends to contactList, so the sort order is
        // preserved across batches.
        BatchOperations.forEachChunk(finalContactIds) { batchIds -> loadBatch(mimeTypes, photoOnly, contentResolver, accountFilter, properties, dataColumns, contacts, contactList, batchIds) }
        return contactList
    }

    /**
     * Enriches one chunk of already-created contacts and appends them, in chunk order, to
     * contactList.
     */
    private fun loadBatch(mimeTypes: Set<String>, photoOnly: Boolean, contentResolver: ContentResolver, accountFilter: AccountKey?, properties: Set<String>, dataColumns: List<String>, contacts: MutableMap<String, ContactData>, contactList: MutableList<Contact>, chunkIds: List<String>) {
        if (mimeTypes.isNotEmpty() && !photoOnly) loadSubset(contentResolver, null, chunkIds, null, accountFilter, properties, dataColumns, mimeTypes, contacts)
        val rowsById = ContactDataSource.getDataRows(contentResolver, chunkIds)
        // Ids with no rows get an empty list, so every contact in the chunk has its dataRows set.
        chunkIds.forEach { id -> contacts[id]?.let { it.dataRows = rowsById[id] ?: emptyList() } }
        if (properties.contains("identifiers")) loadIdentifiers(contentResolver, chunkIds, contacts)
        // Ids that never got a ContactData are skipped rather than producing null entries.
        contactList.addAll(chunkIds.mapNotNull { contacts[it]?.toContact(properties, contentResolver) })
    }

    /** Resolves [id] as a lookup key first when [isLookupKey] is set. */
    fun getContactById(contentResolver: ContentResolver, id: String, properties: Set<String>, accountFilter: AccountKey?, rawContactIds: List<Long>?, isLookupKey: Boolean = false): Contact? {
        // A lookup key is resolved to a contact URI whose last path segment is the contact id; an
        // unresolved key returns null.
        val contactId = if (isLookupKey) ContactsContract.Contacts.lookupContact(contentResolver, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, id))?.lastPathSegment ?: return null else id
        val mimeTypes = ContactQueryHelper.getMimeTypes(properties)
        // This is the same test as isPhotoOnly, written inline.
        val photoOnly = mimeTypes.size == 1 && mimeTypes.contains(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
        val contacts = queryContacts(contentResolver, listOf(contactId), properties, photoOnly)
        val contact = contacts[contactId] ?: return null
        val dataColumns = ContactQueryHelper.getDataColumns(properties)
        // rawContactIds, when given, narrows the data query to those raw contacts of this contact.
        if (mimeTypes.isNotEmpty() && !photoOnly) loadSubset(contentResolver, contactId, null, rawContactIds, accountFilter, properties, dataColumns, mimeTypes, contacts)
        contact.dataRows = ContactDataSource.getDataRowsFor(contentResolver, contactId)
        if (properties.contains("identifiers")) loadIdentifiers(contentResolver, listOf(contactId), contacts)
        return contact.toContact(properties, contentResolver)
    }

    /**
     * Result is keyed by contact id; ids that match no contact are absent from it.
     */
    fun getContactsById(contentResolver: ContentResolver, contactIds: List<String>, properties: Set<String>, rawContactIdsMap: Map<String, List<Long>>): Map<String, Contact> {
        if (contactIds.isEmpty()) return emptyMap()
        val contactsMap = mutableMapOf<String, Contact>()
        val mimeTypes = ContactQueryHelper.getMimeTypes(properties)
        val photoOnly = mimeTypes.size == 1 && mimeTypes.contains(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
        val dataColumns = ContactQueryHelper.getDataColumns(properties)
        val contacts = queryContacts(contentResolver, contactIds, properties, photoOnly)
        if (contacts.isEmpty()) return emptyMap()
        BatchOperations.forEachChunk(contactIds) { batchIds -> loadBatchesInto(mimeTypes, photoOnly, contentResolver, properties, dataColumns, contacts, rawContactIdsMap, contactsMap, batchIds) }
        return contactsMap
    }

    private fun loadBatchesInto(mimeTypes: Set<String>, photoOnly: Boolean, contentResolver: ContentResolver, properties: Set<String>, dataColumns: List<String>, contacts: MutableMap<String, ContactData>, rawContactIdsMap: Map<String, List<Long>>, contactsMap: MutableMap<String, Contact>, chunkIds: List<String>) {
        // Raw contact ids of every contact in the chunk are flattened into one list; contacts with
        // no map entry add none.
        if (mimeTypes.isNotEmpty() && !photoOnly) loadSubset(contentResolver, null, chunkIds, chunkIds.flatMap { rawContactIdsMap[it] ?: emptyList() }, null, properties, dataColumns, mimeTypes, contacts)
        val rowsById = ContactDataSource.getDataRows(contentResolver, chunkIds)
        chunkIds.forEach { id -> contacts[id]?.let { it.dataRows = rowsById[id] ?: emptyList() } }
        if (properties.contains("identifiers")) loadIdentifiers(contentResolver, chunkIds, contacts)
        // Only ids that were found in queryContacts produce an entry.
        chunkIds.forEach { id -> contacts[id]?.let { contactsMap[id] = it.toContact(properties, contentResolver) } }
    }

    /**
     * Creates ContactData entries from Contacts rows only, without Data rows; when photoOnly is
     * set it also loads the thumbnail photo.
     */
    fun queryContacts(contentResolver: ContentResolver, contactIds: List<String>, properties: Set<String>, photoOnly: Boolean): MutableMap<String, ContactData> {
        val contacts = mutableMapOf<String, ContactData>()
        val queryById = ContactSelectionBuilder.buildSelectionByContactIds(contactIds)
        contentResolver.query(ContactsContract.Contacts.CONTENT_URI, ContactQueryHelper.getContactProjection(properties, photoOnly), queryById.selection, queryById.selectionArgs, null)?.use { cursor -> if (cursor.moveToFirst()) do { getOrCreateContact(contacts, CursorReader.getStringOrDefault(cursor, ContactsContract.Contacts._ID, ""))?.also { contact -> ContactCursorMapper.fillContact(cursor, properties, contact); if (photoOnly) applyPhoto(contact, contentResolver, CursorReader.getString(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)) } } while (cursor.moveToNext()) }
        return contacts
    }

    /**
     * True only when the set holds exactly the photo mime type; callers pass mime types here, not
     * property names.
     */
    fun isPhotoOnly(properties: Set<String>): Boolean = properties.size == 1 && properties.contains(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)

    /**
     * An empty id returns null so callers skip that row; a repeated id returns the entry already
     * in the map.
     */
    fun getOrCreateContact(contacts: MutableMap<String, ContactData>, contactId: String): ContactData? {
        if (contactId.isEmpty()) return null
        return contacts.getOrPut(contactId) { ContactData(contactId) }
    }

    /**
     * Adds one Identifier for each raw contact of the given contacts, taken from its raw contact
     * id, source id and account.
     */
    fun loadIdentifiers(contentResolver: ContentResolver, contactIds: List<String>, contacts: MutableMap<String, ContactData>) {
        if (contactIds.isEmpty()) return
        // Uses one placeholder per id; continue in this do-while still moves to the next row. Rows
        // for contacts missing from the map are skipped. An account is set only when both type and
        // name are non-empty, and a row with no usable value adds nothing.
        contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME), "${ContactsContract.RawContacts.CONTACT_ID} IN (${contactIds.joinToString(",") { "?" }})", contactIds.toTypedArray(), null)?.use { cursor -> if (cursor.moveToFirst()) do { val contactId = CursorReader.getString(cursor, ContactsContract.RawContacts.CONTACT_ID) ?: continue; val contact = contacts[contactId] ?: continue; val rawContactId = CursorReader.getLong(cursor, ContactsContract.RawContacts._ID)?.toString(); val sourceId = CursorReader.getString(cursor, ContactsContract.RawContacts.SOURCE_ID); val accountType = CursorReader.getString(cursor, ContactsContract.RawContacts.ACCOUNT_TYPE); val accountName = CursorReader.getString(cursor, ContactsContract.RawContacts.ACCOUNT_NAME); val account = if (!accountType.isNullOrEmpty() && !accountName.isNullOrEmpty()) AccountKey(accountType, accountName) else null; if (rawContactId != null || sourceId != null || account != null) contact.identifiers.add(Identifier(rawContactId, sourceId, account)) } while (cursor.moveToNext()) }
    }

    /** Splits the mime types into at most four groups of similar size. */
    fun partitionMimeTypes(mimeTypes: Set<String>): List<Set<String>> {
        // Groups are formed in the set's iteration order.
        if (mimeTypes.isEmpty()) return emptyList()
        val list = mimeTypes.toList()
        val partitions = minOf(4, list.size)
        // Ceiling division: 10 types give 4 partitions and size 3, chunked as 3, 3, 3, 1; 5 types
        // give size 2 and only three groups, 2, 2, 1.
        val chunkSize = (list.size + partitions - 1) / partitions
        return list.chunked(chunkSize).map { it.toSet() }
    }
}
