package app.contacts4

import accounts.AccountKey
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.OperationApplicationException
import android.os.RemoteException
import android.provider.ContactsContract
import contacts.BatchOperations
import contacts.CursorReader
import contacts2.RawContactLookup
import groups.ContactGroupInfo

/**
 * Stateless helpers over the Contacts provider's Groups and Data tables. Every method takes the
 * resolver, so the caller chooses the context and thread.
 */
object ContactGroupManager {

    /**
     * Add contacts to a group.
     *
     * This is the reverse operation of [removeContactsFromGroup].
     * It finds all raw contacts for each contact ID matching the group's account,
     * then inserts group membership entries.
     *
     * @param groupId The `_ID` of the group
     * @param contactIds Contact `_ID`s from the Contacts provider
     * @throws IllegalStateException if the group or its account is missing, if no raw contacts are found
     * matching the group's account, or if applying the operations fails
     */
    @Throws(RemoteException::class)
    fun addContactsToGroup(
        contentResolver: ContentResolver,
        groupId: String,
        contactIds: List<String>
    ) {
        // An empty list returns before the group lookup, so a missing group is not reported in
        // that case.
        if (contactIds.isEmpty()) {
            return
        }

        // The member count is not needed here, and passing false saves one query.
        val group = findGroup(contentResolver, groupId, false)
            ?: throw IllegalStateException("Group not found: $groupId")
        // Membership rows go only on raw contacts of the group's own account, so a group without
        // an account cannot take members.
        val accountKey = group.accountKey
            ?: throw IllegalStateException("Group has no account: $groupId")

        val operations = ArrayList<ContentProviderOperation>()
        for (contactId in contactIds) {
            // Only raw contacts under the group's account come back. Other raw contacts of the
            // same contact get no membership row.
            val rawContactIds = RawContactLookup.findRawContactIds(contentResolver, contactId, accountKey)
            // One contact with no matching raw contact fails the whole call before any operation
            // is applied.
            if (rawContactIds.isEmpty()) {
                throw IllegalStateException(
                    "No raw contacts found for contact: $contactId matching group account: ${accountKey.type}/${accountKey.name}"
                )
            }
            // Each matching raw contact gets its own insert. For example, 2 contacts with 3 and 1
            // matching raw contacts give 4 inserts. No check is made for an existing membership
            // row.
            for (rawContactId in rawContactIds) {
                // Yield points let the provider commit between operations of a long batch.
                operations.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                        .withYieldAllowed(true)
                        .build()
                )
            }
        }

        try {
            BatchOperations.applyInChunks(contentResolver, ContactsContract.AUTHORITY, operations)
        } catch (e: OperationApplicationException) {
            // A failed batch is rethrown as IllegalStateException with the cause kept.
            // RemoteException propagates as declared.
            throw IllegalStateException("Failed to add contacts to group: ${e.message}", e)
        }
    }

    /**
     * Remove contacts from a group.
     *
     * Deletes group membership rows for the specified contact IDs.
     *
     * @param groupId The `_ID` of the group
     * @param contactIds Contact `_ID`s whose membership rows are removed
     */
    fun removeContactsFromGroup(
        contentResolver: ContentResolver,
        groupId: String,
        contactIds: List<String>
    ) {
        // There is one placeholder per contact ID, so three IDs give "?,?,?". The IDs follow the
        // mimetype and group ID in the argument array, so the positions line up.
        val idList = contactIds.joinToString(",") { "?" }
        // Matching uses the aggregate CONTACT_ID, so membership rows on every raw contact of each
        // contact are removed, whatever their account. The deleted row count is ignored.
        contentResolver.delete(
            ContactsContract.Data.CONTENT_URI,
            "${ContactsContract.Data.MIMETYPE} = ? AND " +
                    "${ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID} = ? AND " +
                    "${ContactsContract.Data.CONTACT_ID} IN ($idList)",
            arrayOf(
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                groupId
            ) + contactIds.toTypedArray()
        )
    }

    /**
     * Get all contact groups for specific accounts.
     * Excludes auto-add, favorite, deleted and invisible groups.
     *
     * @param accountFilter If non-empty, only return groups matching these accounts.
     * @param includeMemberCount If true, each group's distinct member count is queried as well.
     */
    fun listGroupsForAccounts(
        contentResolver: ContentResolver,
        accountFilter: List<AccountKey>?,
        includeMemberCount: Boolean
    ): List<ContactGroupInfo> {
        // Clauses are joined with AND, and arguments are appended in the same order as their
        // placeholders.
        val where = ArrayList<String>()
        val selectionArgs = ArrayList<String>()

        // A null or empty filter means groups from all accounts.
        if (!accountFilter.isNullOrEmpty()) {
            // Each account adds one (type, name) clause, and the clauses are joined with OR. Two
            // accounts give four args: type1, name1, type2, name2.
            val conditions = accountFilter.map {
                "(${ContactsContract.Groups.ACCOUNT_TYPE} = ? AND ${ContactsContract.Groups.ACCOUNT_NAME} = ?)"
            }
            where.add("(${conditions.joinToString(" OR ")})")
            accountFilter.forEach {
                selectionArgs.add(it.type)
                selectionArgs.add(it.name)
            }
        }

        where.add("${ContactsContract.Groups.AUTO_ADD} = 0")
        where.add("${ContactsContract.Groups.FAVORITES} = 0")
        where.add("${ContactsContract.Groups.DELETED} = 0")
        where.add("${ContactsContract.Groups.GROUP_VISIBLE} = 1")

        // The account clause comes first, so its arguments must lead selectionArgs.
        val selection = where.joinToString(" AND ")

        // A null cursor yields an empty list. Results are sorted by title.
        return contentResolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.ACCOUNT_TYPE,
                ContactsContract.Groups.ACCOUNT_NAME
            ),
            selection,
            if (selectionArgs.isEmpty()) null else selectionArgs.toTypedArray(),
            ContactsContract.Groups.TITLE
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                emptyList<ContactGroupInfo>()
            } else {
                buildList<ContactGroupInfo> {
                    do {
                        // A missing ID or title becomes an empty string rather than null.
                        val id = CursorReader.getString(cursor, ContactsContract.Groups._ID, "")
                        val title = CursorReader.getString(cursor, ContactsContract.Groups.TITLE, "")
                        // An account key is built only when both type and name are present.
                        val accountType = CursorReader.getStringOrNull(cursor, ContactsContract.Groups.ACCOUNT_TYPE)
                        val accountName = CursorReader.getStringOrNull(cursor, ContactsContract.Groups.ACCOUNT_NAME)
                        // With includeMemberCount, each group runs one more query, so N groups
                        // cost N+1 queries.
                        add(
                            ContactGroupInfo(
                                id = id,
                                title = title,
                                accountKey = if (accountType != null && accountName != null) AccountKey(accountType, accountName) else null,
                                memberCount = if (includeMemberCount) countGroupMembers(contentResolver, id) else null
                            )
                        )
                    } while (cursor.moveToNext())
                }
            }
        } ?: emptyList()
    }

    /**
     * Find a single group by its ID.
     * Does NOT filter out system groups — use this for detail lookups when you already have the ID.
     *
     * @return the group info, or null if not found
     */
    fun findGroup(contentResolver: ContentResolver, groupId: String, includeMemberCount: Boolean): ContactGroupInfo? {
        // Unlike the list methods, this applies no auto-add, favorite, deleted or visibility
        // filter.
        return contentResolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.ACCOUNT_TYPE,
                ContactsContract.Groups.ACCOUNT_NAME
            ),
            "${ContactsContract.Groups._ID} = ?",
            arrayOf(groupId),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the first row is read, since _ID matches at most one group.
                val id = CursorReader.getString(cursor, ContactsContract.Groups._ID, "")
                val title = CursorReader.getString(cursor, ContactsContract.Groups.TITLE, "")
                val accountType = CursorReader.getStringOrNull(cursor, ContactsContract.Groups.ACCOUNT_TYPE)
                val accountName = CursorReader.getStringOrNull(cursor, ContactsContract.Groups.ACCOUNT_NAME)
                ContactGroupInfo(
                    id = id,
                    title = title,
                    accountKey = if (accountType != null && accountName != null) AccountKey(accountType, accountName) else null,
                    memberCount = if (includeMemberCount) countGroupMembers(contentResolver, id) else null
                )
            } else {
                // The result is null both for no matching row and for a null cursor.
                null
            }
        }
    }

    /**
     * Get all groups that a contact belongs to.
     *
     * Queries the data table for group membership rows, then fetches the details
     * of those groups. Excludes auto-add, favorite, deleted and invisible groups.
     *
     * @param contactId The contact's `_ID` from the Contacts provider
     */
    fun getGroupsForContact(
        contentResolver: ContentResolver,
        contactId: String
    ): List<ContactGroupInfo> {
        // Step 1: Get group IDs from membership rows
        val groupIds = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID),
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(
                contactId,
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
            ),
            null
        )?.use { cursor ->
            val rowGroupIds = if (!cursor.moveToFirst()) {
                emptyList<String>()
            } else {
                buildList<String> {
                    do {
                        // A missing group ID reads as an empty string and is dropped below.
                        add(CursorReader.getString(cursor, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ""))
                    } while (cursor.moveToNext())
                }
            }
            // IDs may repeat when several raw contacts share a group. The IN clause still returns
            // each group once.
            rowGroupIds.filter { it.isNotEmpty() }
        } ?: emptyList()

        // Returning early keeps the IN clause from ever having zero placeholders.
        if (groupIds.isEmpty()) return emptyList()

        // Step 2: Fetch group details
        return contentResolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.ACCOUNT_TYPE,
                ContactsContract.Groups.ACCOUNT_NAME
            ),
            "${ContactsContract.Groups._ID} IN (${groupIds.joinToString(",") { "?" }}) " +
                    "AND ${ContactsContract.Groups.AUTO_ADD} = 0 " +
                    "AND ${ContactsContract.Groups.FAVORITES} = 0 " +
                    "AND ${ContactsContract.Groups.DELETED} = 0 " +
                    "AND ${ContactsContract.Groups.GROUP_VISIBLE} = 1",
            groupIds.toTypedArray(),
            ContactsContract.Groups.TITLE
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                emptyList<ContactGroupInfo>()
            } else {
                buildList<ContactGroupInfo> {
                    do {
                        val id = CursorReader.getString(cursor, ContactsContract.Groups._ID, "")
                        val title = CursorReader.getString(cursor, ContactsContract.Groups.TITLE, "")
                        val accountType = CursorReader.getStringOrNull(cursor, ContactsContract.Groups.ACCOUNT_TYPE)
                        val accountName = CursorReader.getStringOrNull(cursor, ContactsContract.Groups.ACCOUNT_NAME)
                        // Member counts are never fetched here, so memberCount is always null.
                        add(
                            ContactGroupInfo(
                                id = id,
                                title = title,
                                accountKey = if (accountType != null && accountName != null) AccountKey(accountType, accountName) else null,
                                memberCount = null
                            )
                        )
                    } while (cursor.moveToNext())
                }
            }
        } ?: emptyList()
    }

    /** Counts the distinct contacts that have a membership row for the given group. */
    private fun countGroupMembers(contentResolver: ContentResolver, groupId: String): Int {
        // In the Data table, DATA1 is the column behind GroupMembership.GROUP_ROW_ID.
        return contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID),
            "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.Data.DATA1} = ?",
            arrayOf(
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                groupId
            ),
            null
        )?.use { cursor ->
            val memberIds = if (!cursor.moveToFirst()) {
                emptyList<String>()
            } else {
                buildList<String> {
                    do {
                        add(CursorReader.getString(cursor, ContactsContract.Data.CONTACT_ID, ""))
                    } while (cursor.moveToNext())
                }
            }
            // Several raw contacts of one contact give repeated CONTACT_IDs. The set counts each
            // contact once, so rows for contacts 7, 7 and 9 give 2.
            memberIds.filter { it.isNotEmpty() }.toSet().size
        } ?: 0
    }

}
