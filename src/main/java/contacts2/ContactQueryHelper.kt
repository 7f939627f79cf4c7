/*
 * Builds the query inputs for reading contacts from the Android contacts provider, driven by a set
 * of requested property keys. getContactProjection picks columns of the aggregated Contacts table.
 * getDataColumns and getMimeTypes pick Data table columns and the MIMETYPE values whose rows are
 * wanted, and they move together: a key such as "phone" adds both the phone columns and the phone
 * mimetype. The sort helpers order the per-kind lists built from those rows so output comes out in
 * a repeatable order. The object holds no mutable state.
 */
package contacts2

import android.provider.ContactsContract
import properties.AddressData
import properties.EmailData
import properties.EventData
import properties.ImData
import properties.NoteData
import properties.OrganizationData
import properties.PhoneData
import properties.RelationData
import properties.WebsiteData

internal object ContactQueryHelper {

    /**
     * Keys such as "favorite", "ringtone" or "timestamp" map to Contacts columns, while keys such
     * as "phone" or "note" map to Data rows.
     */
    val supportedProperties: Set<String> = setOf(
        "name",
        "phone",
        "email",
        "address",
        "organization",
        "website",
        "socialMedia",
        "event",
        "relation",
        "note",
        "favorite",
        "ringtone",
        "sendToVoicemail",
        "timestamp",
        "photoThumbnail",
    )

    /**
     * _ID and DISPLAY_NAME always come first, then each optional column in the fixed order below.
     * Example: keys {"favorite", "timestamp"} with includePhotoThumbnail false give [_ID,
     * DISPLAY_NAME, STARRED, CONTACT_LAST_UPDATED_TIMESTAMP], and an empty key set gives just the
     * two base columns. Data-only keys such as "phone" add nothing here.
     */
    fun getContactProjection(propertyKeys: Set<String>, includePhotoThumbnail: Boolean): Array<String> {
        val columns = mutableListOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
        )

        // Optional: Favorite flag
        if ("favorite" in propertyKeys) {
            columns += ContactsContract.Contacts.STARRED
        }

        // Optional: Custom ringtone
        if ("ringtone" in propertyKeys) {
            columns += ContactsContract.Contacts.CUSTOM_RINGTONE
        }

        // Optional: Send to voicemail
        if ("sendToVoicemail" in propertyKeys) {
            columns += ContactsContract.Contacts.SEND_TO_VOICEMAIL
        }

        // Optional: Last updated timestamp
        if ("timestamp" in propertyKeys) {
            columns += ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
        }

        // System identifiers (opt-in)
        if ("identifiers" in propertyKeys) {
            columns += ContactsContract.Contacts.LOOKUP_KEY
        }

        // Optional: Photo thumbnail URI
        if (includePhotoThumbnail) {
            // This is driven by the separate flag, not the "photoThumbnail" key, so the thumbnail
            // URI can be requested independently of the Photo Data rows that getDataColumns and
            // getMimeTypes add for that key.
            columns += ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        }

        return columns.toTypedArray()
    }

    /**
     * The four identity columns are always present so every row can be tied to its contact, its
     * raw contact and its own data row, and classified by MIMETYPE. That matters because the
     * CommonDataKinds constants below alias the generic Data columns (DATA1, DATA2 and so on),
     * whose meaning depends on the row's MIMETYPE. As a result, the same column name can be added
     * by several keys, and the list keeps insertion order without removing repeats.
     */
    fun getDataColumns(propertyKeys: Set<String>): List<String> {
        val columns = mutableListOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data._ID,         // Data row identity (per-data id)
            ContactsContract.Data.RAW_CONTACT_ID,
        )

        // Optional: Photo thumbnail
        if ("photoThumbnail" in propertyKeys) {
            // Photo.PHOTO is the thumbnail blob and only has meaning on rows of the Photo
            // mimetype.
            columns += ContactsContract.CommonDataKinds.Photo.PHOTO
        }

        // Optional: Structured name and nickname
        if ("name" in propertyKeys) {
            // Nickname.NAME rides on the "name" key because getMimeTypes fetches Nickname rows
            // together with StructuredName rows for that key.
            columns += arrayOf(
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                ContactsContract.CommonDataKinds.Nickname.NAME,
            )
        }

        // Optional: Phone numbers
        if ("phone" in propertyKeys) {
            columns += arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
            )
        }

        // Optional: Email addresses
        if ("email" in propertyKeys) {
            columns += arrayOf(
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
            )
        }

        // Optional: Postal addresses
        if ("address" in propertyKeys) {
            columns += arrayOf(
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
            )
        }

        // Optional: Organization
        if ("organization" in propertyKeys) {
            columns += arrayOf(
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                ContactsContract.CommonDataKinds.Organization.SYMBOL,
                ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
                ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
            )
        }

        // Optional: Websites
        if ("website" in propertyKeys) {
            columns += arrayOf(
                ContactsContract.CommonDataKinds.Website.URL,
                ContactsContract.CommonDataKinds.Website.TYPE,
                ContactsContract.CommonDataKinds.Website.LABEL,
            )
        }

        // Optional: Social media / IM
        if ("socialMedia" in propertyKeys) {
            // These use the generic slots directly; in the platform contract DATA1 holds the
            // handle, DATA5 the protocol and DATA6 the custom protocol name.
            columns += arrayOf(
                ContactsContract.CommonDataKinds.Im.DATA1,
                ContactsContract.CommonDataKinds.Im.DATA5,
                ContactsContract.CommonDataKinds.Im.DATA6,
            )
        }

        // Optional: Events (birthday, anniversary)
        if ("event" in propertyKeys) {
            columns += arrayOf(
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.CommonDataKinds.Event.LABEL,
            )
        }

        // Optional: Relations
        if ("relation" in propertyKeys) {
            columns += arrayOf(
                ContactsContract.CommonDataKinds.Relation.NAME,
                ContactsContract.CommonDataKinds.Relation.TYPE,
                ContactsContract.CommonDataKinds.Relation.LABEL,
            )
        }

        // Optional: Notes
        if ("note" in propertyKeys) {
            columns += ContactsContract.CommonDataKinds.Note.NOTE
        }

        // toList() hands back a new read-only list instead of the builder list itself.
        return columns.toList()
    }

    /**
     * Only Data-backed keys contribute. A key set holding only Contacts-level keys such as
     * "favorite" or "timestamp" yields an empty set. "name" is the one key that adds two types.
     */
    fun getMimeTypes(propertyKeys: Set<String>): Set<String> {
        val mimeTypes = mutableSetOf<String>()

        // Optional: Photo thumbnail (stored as Photo mimetype rows)
        if ("photoThumbnail" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
        }

        if ("name" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            mimeTypes += ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
        }

        if ("phone" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        }

        if ("email" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        }

        if ("address" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
        }

        if ("organization" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        }

        if ("website" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
        }

        if ("socialMedia" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
        }

        if ("event" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
        }

        if ("relation" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
        }

        if ("note" in propertyKeys) {
            mimeTypes += ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
        }

        return mimeTypes
    }

    /**
     * Primary entries come first: the selector isPrimary != true is false for them, and false
     * sorts before true, so null and false rank alike. Ties break on the number text, with a
     * missing number compared as "". Example: [(null, "555"), (true, "999"), (false, "123")]
     * becomes 999, 123, 555. sortedWith is stable, so fully equal entries keep their input order.
     */
    fun sortPhones(phones: List<PhoneData>): List<PhoneData> =
        phones.sortedWith(
            compareBy<PhoneData>(
                { it.isPrimary != true },
                { it.number?.value.orEmpty() },
            )
        )

    /**
     * Same ordering as sortPhones, keyed on the address text.
     */
    fun sortEmails(emails: List<EmailData>): List<EmailData> =
        emails.sortedWith(
            compareBy<EmailData>(
                { it.isPrimary != true },
                { it.address?.value.orEmpty() },
            )
        )

    /**
     * This and the helpers below order by one text field with plain case-sensitive string
     * comparison, so "Zeta" sorts before "apple" and a null field sorts first as "".
     */
    fun sortAddresses(addresses: List<AddressData>): List<AddressData> =
        addresses.sortedWith(compareBy<AddressData> { it.formattedAddress?.value.orEmpty() })

    fun sortOrganizations(organizations: List<OrganizationData>): List<OrganizationData> =
        organizations.sortedWith(compareBy<OrganizationData> { it.company?.value.orEmpty() })

    fun sortWebsites(websites: List<WebsiteData>): List<WebsiteData> =
        websites.sortedWith(compareBy<WebsiteData> { it.url?.value.orEmpty() })

    fun sortSocialMedias(socialMedias: List<ImData>): List<ImData> =
        socialMedias.sortedWith(compareBy<ImData> { it.username?.value.orEmpty() })

    /**
     * Dates are compared as text, not parsed, so the order is chronological only when all values
     * share one zero-padded format.
     */
    fun sortEvents(events: List<EventData>): List<EventData> =
        events.sortedWith(compareBy<EventData> { it.startDate?.value.orEmpty() })

    fun sortRelations(relations: List<RelationData>): List<RelationData> =
        relations.sortedWith(compareBy<RelationData> { it.name?.value.orEmpty() })

    fun sortNotes(notes: List<NoteData>): List<NoteData> =
        notes.sortedWith(compareBy<NoteData> { it.note?.value.orEmpty() })
}
