package contacts2

import accounts.AccountKey
import android.content.ContentResolver
import android.os.Build
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts
import contacts.BatchOperations
import model.Contact

/**
 * Finds the raw contacts behind contacts, optionally only those of one account.
 */
internal object RawContactLookup {

    fun getRawContactIdsForContacts(cr: ContentResolver, accountKey: AccountKey, contactIds: List<String>): List<Long> =
        query(cr, contactIds, accountKey).map { it.second }

    fun getRawContactIdsForContact(cr: ContentResolver, accountKey: AccountKey, contactId: String): List<Long> =
        getRawContactIdsForContacts(cr, accountKey, listOf(contactId))

    fun findRawContactIds(contentResolver: ContentResolver, contactId: String, accountKey: AccountKey): List<Long> =
        getRawContactIdsForContact(contentResolver, accountKey, contactId)

    fun getRawContactIds(resolver: ContentResolver, contactId: String): List<Long> =
        query(resolver, listOf(contactId), null).map { it.second }

    /** Every given contact id with its raw contact ids; ids with none are left out. */
    fun getRawContactIdsMap(resolver: ContentResolver, contactIds: List<String>): Map<String, List<Long>> =
        query(resolver, contactIds, null).groupBy({ it.first }, { it.second })

    /** The account new contacts go to; null means the device's local account. */
    fun getDefaultAccount(resolver: ContentResolver): AccountKey? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        val account = runCatching { ContactsContract.Settings.getDefaultAccount(resolver) }.getOrNull() ?: return null
        return AccountKey(account.type, account.name)
    }

    /**
     * The raw contact an update writes to: the one in the default account when the contact has one,
     * else the one that holds most of the contact's data rows.
     */
    fun findRawContactId(
        resolver: ContentResolver,
        existingContact: Contact,
        contactId: String,
        rawContactIds: List<Long>,
        defaultAccount: () -> AccountKey?,
    ): Long {
        defaultAccount()?.let { account ->
            findRawContactIds(resolver, contactId, account).firstOrNull { it in rawContactIds }?.let { return it }
        }
        return rawContactIds.maxByOrNull { id ->
            existingContact.dataRows.count { (it[ContactsContract.Data.RAW_CONTACT_ID] as? Number)?.toLong() == id }
        } ?: rawContactIds.first()
    }

    /** (contact id, raw contact id) of the contacts' raw contacts, in chunks of 900 ids. */
    fun query(cr: ContentResolver, contactIds: List<String>, account: AccountKey?): List<Pair<String, Long>> {
        val rows = mutableListOf<Pair<String, Long>>()
        BatchOperations.forEachChunk(contactIds) { chunk ->
            var selection = "${RawContacts.CONTACT_ID} IN (${chunk.joinToString(",") { "?" }}) AND ${RawContacts.DELETED} = 0"
            var args = chunk
            if (account != null) {
                selection += " AND ${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?"
                args = chunk + account.type + account.name
            }
            cr.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID, RawContacts._ID), selection, args.toTypedArray(), RawContacts._ID)
                ?.use { while (it.moveToNext()) rows += it.getString(0) to it.getLong(1) }
        }
        return rows
    }
}
