/*
 * Looks up contact ids in the Android contacts provider by email, name, phone or group membership,
 * and can pick one of these lookups from a parameter map. Each lookup builds a URI, a projection
 * and a parameterized selection, then passes them to queryContactIds. That method runs the query
 * and collects the id column into a list that keeps order and drops duplicates. filterContactIds
 * wraps the outcome in a FilterResult, where null means that no filter applied.
 */
package contacts2

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract

object ContactIdQueries {
    /**
     * Produces one "?" per element, so three ids give "?,?,?"; the values then go in as selection
     * args rather than into the SQL text.
     */
    private fun List<String>.joinAsPlaceholders(): String =
        joinToString(",") { "?" }

    fun findContactIdsByEmail(
        cr: ContentResolver,
        emailFilter: String
    ): List<String> {
        // The filter is wrapped in % wildcards, so it matches emails that contain it anywhere; a
        // contact with several matching emails still comes back once.
        val uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI
        return queryContactIds(
            cr = cr,
            uri = uri,
            contactIdColumn = ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            projection = arrayOf(ContactsContract.CommonDataKinds.Email.CONTACT_ID),
            selection = "${ContactsContract.CommonDataKinds.Email.DATA} LIKE ?",
            selectionArgs = arrayOf("%$emailFilter%")
        )
    }

    fun findContactIdsByName(
        cr: ContentResolver,
        nameFilter: String
    ): List<String> {
        // The name is encoded into one path segment of the filter URI, so spaces or slashes stay
        // part of the name; the provider does the name matching, and the selection keeps only
        // contacts in visible groups.
        val uri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_FILTER_URI,
            Uri.encode(nameFilter)
        )
        return queryContactIds(
            cr = cr,
            uri = uri,
            contactIdColumn = ContactsContract.Contacts._ID,
            projection = arrayOf(ContactsContract.Contacts._ID),
            selection = "${ContactsContract.Contacts.IN_VISIBLE_GROUP} = 1",
            selectionArgs = null
        )
    }

    fun findContactIdsByPhone(
        cr: ContentResolver,
        phoneFilter: String
    ): List<String> {
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        // Both the stored number and the normalized number are searched, so the filter is passed
        // twice, once per placeholder.
        return queryContactIds(
            cr = cr,
            uri = uri,
            contactIdColumn = ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            projection = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID),
            selection = "${ContactsContract.CommonDataKinds.Phone.DATA} LIKE ? OR ${ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER} LIKE ?",
            selectionArgs = arrayOf("%$phoneFilter%", "%$phoneFilter%")
        )
    }

    fun findContactIdsByGroup(
        cr: ContentResolver,
        groupIds: List<String>,
        contactIds: List<String>?
    ): List<String> {
        // Clauses and args are appended in the same order so the placeholders line up; groupIds
        // ["3","5"] with no contactIds give "group_row_id IN (?,?) AND mimetype = ?" with args
        // ["3","5", membership type].
        val whereClause = groupIds.joinAsPlaceholders()
        val selectionParts = mutableListOf<String>()
        val args = mutableListOf<String>()

        selectionParts.add("${ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID} IN ($whereClause)")
        args.addAll(groupIds)

        // A null or empty contactIds adds no clause, so every member of the groups is returned.
        if (!contactIds.isNullOrEmpty()) {
            val contactFilter = contactIds.joinAsPlaceholders()
            selectionParts.add(
                "${ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID} IN ($contactFilter)"
            )
            args.addAll(contactIds)
        }

        // Add mimetype filter for group membership
        selectionParts.add("${ContactsContract.Data.MIMETYPE} = ?")
        args.add(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)

        val selection = selectionParts.joinToString(" AND ")

        val uri = ContactsContract.Data.CONTENT_URI
        return queryContactIds(
            cr = cr,
            uri = uri,
            contactIdColumn = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
            projection = arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID),
            selection = selection,
            selectionArgs = args.toTypedArray()
        )
    }

    fun filterContactIds(
        cr: ContentResolver,
        filterParams: Map<*, *>?
    ): FilterResult {
        if (filterParams == null) {
            return FilterResult(null)
        }

        // Only the first non-null key in the order id, name, phone, email, group is used, and
        // later keys are ignored; an "id" value that is not a List becomes null, the same as no
        // filter, and its elements are not type-checked.
        val contactIds = when {
            filterParams["id"] != null ->
                @Suppress("UNCHECKED_CAST")
                (filterParams["id"] as? List<String>)
            filterParams["name"] != null ->
                findContactIdsByName(cr, filterParams["name"] as String)
            filterParams["phone"] != null ->
                findContactIdsByPhone(cr, filterParams["phone"] as String)
            filterParams["email"] != null ->
                findContactIdsByEmail(cr, filterParams["email"] as String)
            filterParams["group"] != null ->
                findContactIdsByGroup(cr, listOf(filterParams["group"] as String), null)
            else -> null
        }

        return FilterResult(contactIds)
    }

    /**
     * Returns an empty list when the query yields no cursor or lacks the id column, and skips null
     * ids; the LinkedHashSet keeps first-seen order, so rows 7, 3, 7 give [7, 3]. The use block
     * closes the cursor even on the early return.
     */
    fun queryContactIds(
        cr: ContentResolver,
        uri: Uri,
        contactIdColumn: String,
        projection: Array<String>,
        selection: String? = null,
        selectionArgs: Array<String>? = null
    ): List<String> {
        val cursor: Cursor? = cr.query(uri, projection, selection, selectionArgs, null)
        return cursor?.use {
            val contactIds = LinkedHashSet<String>()
            val idColumnIndex = it.getColumnIndex(contactIdColumn)
            if (idColumnIndex < 0) return@use emptyList<String>()

            while (it.moveToNext()) {
                val contactId = it.getString(idColumnIndex)
                if (contactId != null) {
                    contactIds.add(contactId)
                }
            }
            contactIds.toList()
        } ?: emptyList()
    }
}
