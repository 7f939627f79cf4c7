/*
 * Turns rows from Android Contacts cursors into a ContactData. readContactLevelFields reads the
 * per-contact columns, and fillContact copies them onto the result. addDataRow handles one Data
 * row at a time: it branches on the row's mimetype and adds a typed value only when the matching
 * key is in the properties set. The caller positions the cursor before each call. Because the same
 * ContactData is passed for every row, lists grow row by row, and the name and photo are merged
 * with earlier rows.
 */
package contacts2

import android.database.Cursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import contacts.CursorReader
import model.ContactData
import properties.AddressData
import properties.ContactPhoto
import properties.EmailData
import properties.EventData
import properties.ImData
import properties.NameData
import properties.NoteData
import properties.OrganizationData
import properties.PhoneData
import properties.RelationData
import properties.WebsiteData

/**
 * Maps Android Contacts ContactsContract columns to typed contact fields:
 * contact-level fields and per-MIME-type data rows.
 */
internal object ContactCursorMapper {

    // ── Contact-level columns (from ContactsContract.Contacts) ────────────────
    private const val DISPLAY_NAME = "display_name"
    /**
     * These literals are looked up by name on the cursor, so each requested column has to be in
     * the Contacts query projection for its value to be read.
     */
    private const val FAVORITE = "starred"
    private const val RINGTONE = "custom_ringtone"
    private const val SEND_TO_VOICEMAIL = "send_to_voicemail"
    private const val TIMESTAMP = "contact_last_updated_timestamp"
    private const val LOOKUP = "lookup"

    /**
     * Reads the contact-level fields from a positioned Contacts cursor. The display
     * name is always read; the other fields only when requested in [properties],
     * otherwise they are null.
     */
    fun readContactLevelFields(cursor: Cursor, properties: Set<String>): ContactLevelFields = ContactLevelFields(
        displayName = CursorReader.getString(cursor, DISPLAY_NAME),
        isFavorite =
            if (properties.contains("favorite")) {
                // Only a stored 1 becomes true and any other integer becomes false; a null column
                // stays null because of ?.let. For example, starred = 0 gives false.
                CursorReader.getInteger(cursor, FAVORITE)?.let { it == 1 }
            } else {
                // Null here means the property was not requested, which is different from false.
                null
            },
        customRingtone =
            if (properties.contains("ringtone")) {
                CursorReader.getString(cursor, RINGTONE)
            } else {
                null
            },
        sendToVoicemail =
            if (properties.contains("sendToVoicemail")) {
                // Uses the same 1-means-true mapping as favorite, so a stored 0 gives false and a
                // null column stays null.
                CursorReader.getInteger(cursor, SEND_TO_VOICEMAIL)?.let { it == 1 }
            } else {
                null
            },
        timestamp =
            if (properties.contains("timestamp")) {
                // The timestamp is read as a Long, unlike the Integer flags above.
                CursorReader.getLong(cursor, TIMESTAMP)
            } else {
                null
            },
        lookupKey =
            if (properties.contains("identifiers")) {
                // The lookup key is gated by the "identifiers" key, not by a key named after the
                // column.
                CursorReader.getString(cursor, LOOKUP)
            } else {
                null
            }
    )

    /**
     * Fills all contact-level fields onto [result], using the values produced by
     * [readContactLevelFields].
     */
    fun fillContact(cursor: Cursor, properties: Set<String>, result: ContactData) {
        // Every field is assigned, so unrequested ones are set to null, which overwrites any
        // earlier value on result.
        val fields = readContactLevelFields(cursor, properties)
        result.displayName = fields.displayName
        result.isFavorite = fields.isFavorite
        result.customRingtone = fields.customRingtone
        result.sendToVoicemail = fields.sendToVoicemail
        result.timestamp = fields.timestamp
        result.lookupKey = fields.lookupKey
    }

    /**
     * Adds a single data row (email/event/name/note/address/phone/etc.) from the
     * cursor at its current position into [result], dispatching on its mimetype.
     */
    fun addDataRow(cursor: Cursor, properties: Set<String>, result: ContactData) {
        // A missing mimetype falls back to a value that no branch below matches.
        val mimetype = CursorReader.getStringOrDefault(
            cursor,
            ContactsContract.Data.MIMETYPE,
            ""
        )

        // The when has no else branch, so rows with an unrecognized mimetype are dropped without
        // any notice.
        when (mimetype) {
            Email.CONTENT_ITEM_TYPE -> {
                if (properties.contains("email")) {
                    // Each email row is appended as is; repeated rows give repeated entries.
                    result.emails.add(EmailData.fromCursor(cursor))
                }
            }

            Event.CONTENT_ITEM_TYPE -> {
                if (properties.contains("event")) {
                    // EventData.fromCursor can return null, and such rows are skipped rather than
                    // added.
                    EventData.fromCursor(cursor)?.let { result.events.add(it) }
                }
            }

            // Structured-name rows and nickname rows both feed the same NameData.
            StructuredName.CONTENT_ITEM_TYPE,
            Nickname.CONTENT_ITEM_TYPE -> {
                if (properties.contains("name")) {
                    // The current name is passed in and replaced by the returned value, so data
                    // from several rows can build up in one object.
                    result.name = NameData.fromCursor(cursor, result.name)
                }
            }

            Note.CONTENT_ITEM_TYPE -> {
                if (properties.contains("note")) {
                    // Null results are skipped, as with events.
                    NoteData.fromCursor(cursor)?.let { result.notes.add(it) }
                }
            }

            StructuredPostal.CONTENT_ITEM_TYPE -> {
                if (properties.contains("address")) {
                    result.addresses.add(AddressData.fromCursor(cursor))
                }
            }

            Website.CONTENT_ITEM_TYPE -> {
                if (properties.contains("website")) {
                    result.websites.add(WebsiteData.fromCursor(cursor))
                }
            }

            Phone.CONTENT_ITEM_TYPE -> {
                if (properties.contains("phone")) {
                    // Phones are appended in cursor row order.
                    result.phones.add(PhoneData.fromCursor(cursor))
                }
            }

            Organization.CONTENT_ITEM_TYPE -> {
                // Null organizations are skipped.
                if (properties.contains("organization")) {
                    OrganizationData.fromCursor(cursor)?.let { result.organizations.add(it) }
                }
            }

            Photo.CONTENT_ITEM_TYPE -> {
                if (properties.contains("photoThumbnail")) {
                    // The existing thumbnail is passed in and replaced by the returned value, like
                    // name.
                    result.photoThumbnail = ContactPhoto.fromCursor(cursor, result.photoThumbnail)
                }
            }

            Im.CONTENT_ITEM_TYPE -> {
                // IM rows are stored under the "socialMedia" key and field, not under a key named
                // after IM.
                if (properties.contains("socialMedia")) {
                    result.socialMedia.add(ImData.fromCursor(cursor))
                }
            }

            Relation.CONTENT_ITEM_TYPE -> {
                if (properties.contains("relation")) {
                    // Relations are appended in cursor row order, one entry per row.
                    result.relations.add(RelationData.fromCursor(cursor))
                }
            }
        }
    }
}
