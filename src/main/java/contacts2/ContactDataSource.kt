package contacts2

import accounts.AccountKey
import android.content.ContentResolver
import android.provider.ContactsContract.Data

/**
 * Reads which data rows and raw contacts the provider holds for contacts.
 */
internal object ContactDataSource {
    private val ROW_COLUMNS = arrayOf(Data._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE)

    fun getDataRowsFor(resolver: ContentResolver, contactId: String): List<Map<String, Any?>> =
        getDataRows(resolver, listOf(contactId))[contactId].orEmpty()

    /** Each contact's data rows (_id, contact_id, raw_contact_id, mimetype), by contact id. */
    fun getDataRows(resolver: ContentResolver, contactIds: List<String>): Map<String, List<Map<String, Any?>>> {
        if (contactIds.isEmpty()) return emptyMap()
        val rows = mutableListOf<Map<String, Any?>>()
        resolver.query(
            Data.CONTENT_URI, ROW_COLUMNS, "${Data.CONTACT_ID} IN (${contactIds.joinToString(",") { "?" }})",
            contactIds.toTypedArray(), Data._ID,
        )?.use { c ->
            while (c.moveToNext()) rows += mapOf(Data._ID to c.getLong(0), Data.CONTACT_ID to c.getString(1), Data.RAW_CONTACT_ID to c.getLong(2), Data.MIMETYPE to c.getString(3))
        }
        return rows.groupBy { it[Data.CONTACT_ID] as String }
    }

    /** Those of the contacts that have a raw contact in the account. */
    fun getContactIdsInAccount(resolver: ContentResolver, account: AccountKey, contactIds: List<String>): List<String> =
        RawContactLookup.query(resolver, contactIds, account).map { it.first }.distinct()
}
