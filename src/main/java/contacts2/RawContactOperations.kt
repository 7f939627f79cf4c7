package contacts2

import accounts.AccountKey
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import model.Contact

/**
 * Builds the provider operations that write a contact: a raw contact with one data row per value,
 * the contact-level flags, and the changes between a stored contact and a new one.
 */
internal object RawContactOperations {

    /** One data row per value of the contact, name rows first; contact-level fields have no row. */
    fun toContentValues(contact: Contact): ArrayList<ContentValues> {
        val values = ArrayList<ContentValues>()
        values += nameValues(contact)
        contact.items.values.forEach { list -> list.mapTo(values) { it.toValues() } }
        return values
    }

    /**
     * The raw-contact insert first, then one data insert per value that refers back to it at index
     * [rawIndexStart] of the batch; [isYieldPoint] gets each operation's index in the whole batch.
     */
    fun buildInsertOperations(
        contact: Contact,
        account: AccountKey?,
        rawIndexStart: Int = 0,
        opIndexBase: Int = 0,
        isYieldPoint: (Int) -> Boolean = { false },
    ): List<ContentProviderOperation> {
        val ops = mutableListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, account?.type)
                .withValue(RawContacts.ACCOUNT_NAME, account?.name)
                .withYieldAllowed(isYieldPoint(opIndexBase))
                .build()
        )
        for (values in toContentValues(contact)) {
            ops += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValues(values)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawIndexStart)
                .withYieldAllowed(isYieldPoint(opIndexBase + ops.size))
                .build()
        }
        return ops
    }

    /** Sets the contact-level flags the contact carries on the aggregate contact; null when it carries none. */
    fun buildUpdateOperation(contactId: Long, contact: Contact): ContentProviderOperation? {
        val values = ContentValues()
        contact.isFavorite?.let { values.put(Contacts.STARRED, if (it) 1 else 0) }
        if ("ringtone" in contact.fields || contact.customRingtone != null) values.put(Contacts.CUSTOM_RINGTONE, contact.customRingtone)
        contact.sendToVoicemail?.let { values.put(Contacts.SEND_TO_VOICEMAIL, if (it) 1 else 0) }
        if (values.size() == 0) return null
        return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId))
            .withValues(values)
            .build()
    }

    /**
     * For each field given whose values differ between the stored and the new contact, deletes the
     * stored rows of that kind (on any raw contact) and inserts the new ones into [rawContactId];
     * unchanged fields are left alone. Contact-level fields update the aggregate contact.
     */
    fun buildOperations(
        resolver: ContentResolver,
        existingContact: Contact,
        newContact: Contact,
        fields: Set<String>,
        rawContactId: Long,
    ): List<ContentProviderOperation> {
        val ops = mutableListOf<ContentProviderOperation>()
        for (field in fields) {
            val mimeTypes = ContactQueryHelper.getMimeTypes(setOf(field))
            if (field == "photoThumbnail" || mimeTypes.isEmpty()) continue
            val old = if (field == "name") nameValues(existingContact) else existingContact.items[field].orEmpty().map { it.toValues() }
            val new = if (field == "name") nameValues(newContact) else newContact.items[field].orEmpty().map { it.toValues() }
            if (old == new) continue
            existingContact.dataRows.filter { it[Data.MIMETYPE] in mimeTypes }.forEach { row ->
                ops += ContentProviderOperation.newDelete(ContentUris.withAppendedId(Data.CONTENT_URI, (row[Data._ID] as Number).toLong())).build()
            }
            new.forEach { values ->
                ops += ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(values).withValue(Data.RAW_CONTACT_ID, rawContactId).build()
            }
        }
        val contactId = existingContact.id?.toLongOrNull()
        if (contactId != null && fields.any { it in CONTACT_FIELDS }) buildUpdateOperation(contactId, newContact)?.let { ops += it }
        return ops
    }

    private val CONTACT_FIELDS = setOf("favorite", "ringtone", "sendToVoicemail")

    /** The name rows: the structured name carrying the display name, and the nickname. */
    private fun nameValues(contact: Contact): List<ContentValues> = when {
        contact.name != null -> contact.name.toValues(contact.displayName)
        contact.displayName != null -> listOf(ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName)
        })
        else -> emptyList()
    }
}
