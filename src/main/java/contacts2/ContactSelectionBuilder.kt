/*
 * Builds SQL selection strings with matching argument arrays for contacts provider queries. Each
 * builder collects clauses and their args in parallel lists in the same order, joins the clauses
 * with AND, and returns a Selection whose args are null when none were added. The visible-group
 * clause is always included, so the selection is never empty even without other filters.
 */
package contacts2

import accounts.AccountKey
import android.content.ContentResolver
import android.provider.ContactsContract

object ContactSelectionBuilder {
    private fun Collection<String>.joinAsPlaceholders(): String =
        joinToString(",") { "?" }

    /**
     * For ids ["4","9"] the result is "in_visible_group = 1 AND _id IN (?,?)" with args ["4","9"];
     * null or empty ids give only the visibility clause and null args. idColumn goes into the SQL
     * text as given.
     */
    fun buildSelectionByContactIds(
        ids: List<String>?,
        idColumn: String = "_id"
    ): Selection {
        val selectionParts = mutableListOf(
            "${ContactsContract.Contacts.IN_VISIBLE_GROUP} = 1"
        )
        val args = mutableListOf<String>()

        if (!ids.isNullOrEmpty()) {
            selectionParts.add("$idColumn IN (${ids.joinAsPlaceholders()})")
            args.addAll(ids)
        }

        return Selection(
            selection = selectionParts.joinToString(" AND "),
            selectionArgs = if (args.isNotEmpty()) args.toTypedArray() else null
        )
    }

    fun buildSelection(
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<Long>?,
        accountKey: AccountKey?,
        mimeTypes: Set<String>?,
        cr: ContentResolver
    ): Selection {
        val selectionParts = mutableListOf<String>()
        val args = mutableListOf<String>()

        // Restrict to a single contact id or to a list of them
        if (contactId != null) {
            selectionParts.add("${ContactsContract.Data.CONTACT_ID} = ?")
            args.add(contactId)
        } else if (!contactIds.isNullOrEmpty()) {
            selectionParts.add(
                "${ContactsContract.Data.CONTACT_ID} IN (${contactIds.joinAsPlaceholders()})"
            )
            args.addAll(contactIds)
        }

        // Mandatory visibility flag
        selectionParts.add("${ContactsContract.Data.IN_VISIBLE_GROUP} = 1")

        // Optional MIME types
        if (!mimeTypes.isNullOrEmpty()) {
            selectionParts.add(
                "${ContactsContract.Data.MIMETYPE} IN (${mimeTypes.joinAsPlaceholders()})"
            )
            args.addAll(mimeTypes)
        }

        // Explicit rawContactIds take precedence, and an empty list counts as null. Otherwise an
        // account key leads to a raw-contact lookup for the contact ids; with no contact
        // restriction the account key has no effect.
        val resolvedRawContactIds = when {
            rawContactIds != null -> rawContactIds.ifEmpty { null }
            accountKey != null -> when {
                !contactIds.isNullOrEmpty() ->
                    RawContactLookup.getRawContactIdsForContacts(cr, accountKey, contactIds)
                contactId != null ->
                    RawContactLookup.getRawContactIdsForContact(cr, accountKey, contactId)
                else -> null
            }
            else -> null
        }

        // Null adds no raw-contact clause, so the query is not narrowed. An account that holds none
        // of the contacts' raw contacts leaves an empty list, whose clause matches no row.
        if (resolvedRawContactIds != null) {
            selectionParts.add(
                "${ContactsContract.Data.RAW_CONTACT_ID} IN (" +
                        resolvedRawContactIds.joinToString(",") { "?" } + ")"
            )
            // Raw contact ids are added last, matching this clause's position as the final one in
            // the selection.
            args.addAll(resolvedRawContactIds.map(Long::toString))
        }

        return Selection(
            selection = selectionParts.joinToString(" AND "),
            selectionArgs = if (args.isNotEmpty()) args.toTypedArray() else null
        )
    }
}
