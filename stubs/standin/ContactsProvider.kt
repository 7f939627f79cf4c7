// Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric does
// not have. A small working provider over an in-memory SQLite database that serves the URIs, columns
// and writes the contacts code uses: contacts (with its filter, lookup and photo URIs), raw_contacts
// (with display_photo files), data with its phones/emails views, groups, the profile, applyBatch with
// back references, and the default account. Aggregation is one contact per raw contact; every contact
// is in a visible group. The profile is a contact flagged is_user_profile, left out of contacts queries
// and read through the plain data URIs.
package standin

import android.accounts.Account
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import java.io.File

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private var defaultAccount: Account? = null

    /** Display photo files handed out for writing, by raw contact id; read back on the next call. */
    private val photoFiles = mutableMapOf<Long, File>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        val data = (1..14).joinToString("") { ", data$it TEXT" }
        SCHEMA.replace("DATA_COLUMNS", data).split(Regex(";\\s*\n")).filter { it.isNotBlank() }.forEach(db::execSQL)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        syncPhotos()
        val (table, where, args) = target(uri)
        // The device sorts with the UNICODE collation; plain text order is enough here.
        val sort = sortOrder?.replace(" COLLATE UNICODE", "")
        return db.query(table, projection, both(where, selection), (args + selectionArgs.orEmpty()).toTypedArray(), null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        syncPhotos()
        val row = ContentValues(values ?: ContentValues())
        return when (MATCHER.match(uri)) {
            RAW_CONTACTS, PROFILE_RAW_CONTACTS -> {
                val contactId = db.insertOrThrow("contacts", null, ContentValues().apply {
                    put("is_user_profile", if (MATCHER.match(uri) == PROFILE_RAW_CONTACTS) 1 else 0)
                    put("contact_last_updated_timestamp", System.currentTimeMillis())
                })
                row.put("contact_id", contactId)
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, row))
            }
            DATA -> ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, row))
            GROUPS -> ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insertOrThrow("groups", null, row))
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        syncPhotos()
        val (table, where, args) = target(uri)
        val base = table.removeSuffix("_view")
        val ids = "_id IN (SELECT _id FROM $table WHERE ${both(where, selection) ?: "1"})"
        val count = db.update(base, values, ids, (args + selectionArgs.orEmpty()).toTypedArray())
        if (base == "contacts") db.execSQL("UPDATE contacts SET contact_last_updated_timestamp = ? WHERE $ids", (listOf<Any>(System.currentTimeMillis()) + args + selectionArgs.orEmpty()).toTypedArray())
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        syncPhotos()
        if (MATCHER.match(uri) == DISPLAY_PHOTO) {
            photoFiles.remove(uri.pathSegments[1].toLong())
            return db.delete("data", "raw_contact_id = ? AND mimetype = ?", arrayOf(uri.pathSegments[1], PHOTO))
        }
        val (table, where, args) = target(uri)
        // Rows are removed at once, and a raw contact takes its data and its last contact with it
        // through the schema's triggers; Android's provider instead only marks a raw contact
        // deleted unless a sync adapter asks.
        return db.delete(table.removeSuffix("_view"), "_id IN (SELECT _id FROM $table WHERE ${both(where, selection) ?: "1"})", (args + selectionArgs.orEmpty()).toTypedArray())
    }

    /** Reads the default account, and lets the host set it. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        ContactsContract.Settings.QUERY_DEFAULT_ACCOUNT_METHOD -> Bundle().apply { putParcelable(ContactsContract.Settings.KEY_DEFAULT_ACCOUNT, defaultAccount) }
        ContactsContract.Settings.SET_DEFAULT_ACCOUNT_METHOD -> {
            val name = extras?.getString(ContactsContract.RawContacts.ACCOUNT_NAME)
            val type = extras?.getString(ContactsContract.RawContacts.ACCOUNT_TYPE)
            defaultAccount = if (name != null && type != null) Account(name, type) else null
            null
        }
        else -> null
    }

    /**
     * A raw contact's display_photo opens a file for writing; its bytes become the contact's photo
     * row. A contact's photo opens the stored thumbnail for reading.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        syncPhotos()
        val file = File.createTempFile("photo", ".jpg", context!!.cacheDir)
        return when (MATCHER.match(uri)) {
            DISPLAY_PHOTO -> {
                photoFiles[uri.pathSegments[1].toLong()] = file
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE)
            }
            CONTACT_PHOTO -> {
                val bytes = db.rawQuery("SELECT data15 FROM data_view WHERE contact_id = ? AND mimetype = ? AND data15 IS NOT NULL", arrayOf(uri.pathSegments[1], PHOTO))
                    .use { if (it.moveToFirst()) it.getBlob(0) else null } ?: return null
                file.writeBytes(bytes)
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }
            else -> null
        }
    }

    /**
     * Every URI gives null here, where Android's provider returns the MIME type of the contacts,
     * raw contacts or data the URI names.
     */
    override fun getType(uri: Uri): String? = null

    /** Turns the display photos written since the last call into photo rows; an empty file writes none. */
    private fun syncPhotos() {
        // Photo bytes are stored as written in data15; Android's provider instead scales the
        // written image into a thumbnail and a display-size file.
        for ((rawId, file) in photoFiles.toMap()) {
            val bytes = file.readBytes()
            if (bytes.isEmpty()) continue
            photoFiles.remove(rawId)
            db.delete("data", "raw_contact_id = ? AND mimetype = ?", arrayOf(rawId.toString(), PHOTO))
            db.insertOrThrow("data", null, ContentValues().apply {
                put("raw_contact_id", rawId)
                put("mimetype", PHOTO)
                put("data15", bytes)
            })
        }
    }

    /** The table or view a URI reads, with the where clause and arguments the URI itself adds. */
    private fun target(uri: Uri): Triple<String, String?, List<String>> {
        val segments = uri.pathSegments
        return when (MATCHER.match(uri)) {
            CONTACTS -> Triple("contacts_view", "is_user_profile = 0", emptyList())
            CONTACT_ID -> Triple("contacts_view", "_id = ?", listOf(segments[1]))
            // Only display_name is matched, anywhere in the name; Android's filter also matches
            // phone numbers.
            CONTACTS_FILTER -> Triple("contacts_view", "is_user_profile = 0 AND display_name LIKE ?", listOf("%${segments.getOrElse(2) { "" }}%"))
            // The contact id that may follow the key is ignored, so the key alone selects the row;
            // Android's provider can fall back on that id when the key no longer matches.
            CONTACTS_LOOKUP -> Triple("contacts_view", "lookup = ?", listOf(segments[2]))
            PROFILE -> Triple("contacts_view", "is_user_profile = 1", emptyList())
            RAW_CONTACTS -> Triple("raw_contacts", null, emptyList())
            DATA -> Triple("data_view", if (segments.size > 1) "_id = ?" else null, segments.drop(1))
            PHONES -> Triple("data_view", "mimetype = ?", listOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
            EMAILS -> Triple("data_view", "mimetype = ?", listOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
            GROUPS -> Triple("groups", null, emptyList())
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun both(a: String?, b: String?): String? = listOfNotNull(a, b?.takeIf { it.isNotBlank() }).joinToString(" AND ") { "($it)" }.ifEmpty { null }

    companion object {
        private const val PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
        private const val CONTACTS = 1
        private const val CONTACT_ID = 2
        private const val CONTACTS_FILTER = 3
        private const val CONTACTS_LOOKUP = 4
        private const val CONTACT_PHOTO = 5
        private const val PROFILE = 6
        private const val PROFILE_RAW_CONTACTS = 7
        private const val RAW_CONTACTS = 8
        private const val DISPLAY_PHOTO = 9
        private const val DATA = 10
        private const val PHONES = 11
        private const val EMAILS = 12
        private const val GROUPS = 13

        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            val a = ContactsContract.AUTHORITY
            addURI(a, "contacts", CONTACTS)
            addURI(a, "contacts/#", CONTACT_ID)
            addURI(a, "contacts/#/photo", CONTACT_PHOTO)
            addURI(a, "contacts/filter", CONTACTS_FILTER)
            addURI(a, "contacts/filter/*", CONTACTS_FILTER)
            addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP)
            addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP)
            addURI(a, "profile", PROFILE)
            addURI(a, "profile/raw_contacts", PROFILE_RAW_CONTACTS)
            addURI(a, "raw_contacts", RAW_CONTACTS)
            addURI(a, "raw_contacts/#/display_photo", DISPLAY_PHOTO)
            addURI(a, "data", DATA)
            addURI(a, "data/#", DATA)
            addURI(a, "data/phones", PHONES)
            addURI(a, "data/emails", EMAILS)
            addURI(a, "groups", GROUPS)
        }

        private val NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE

        /** First non-empty of: the structured name's display name or parts, nickname, phone, email. */
        private val DISPLAY_NAME = """COALESCE(
            (SELECT COALESCE(NULLIF(d.data1, ''), NULLIF(TRIM(COALESCE(d.data4 || ' ', '') || COALESCE(d.data2 || ' ', '')
                || COALESCE(d.data5 || ' ', '') || COALESCE(d.data3 || ' ', '') || COALESCE(d.data6, '')), ''))
             FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND d.mimetype = '$NAME' ORDER BY d._id LIMIT 1),
            (SELECT NULLIF(d.data1, '') FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id
             WHERE r.contact_id = c._id AND d.mimetype IN ('${ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE}',
             '${ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}', '${ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}')
             ORDER BY d.mimetype DESC, d._id LIMIT 1))"""

        /** Raw contact ids start at 101, so they never equal the ids of their contacts. */
        private val SCHEMA = """
            CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0,
                custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, contact_last_updated_timestamp INTEGER,
                is_user_profile INTEGER NOT NULL DEFAULT 0);
            CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, sourceid TEXT,
                account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0);
            INSERT INTO sqlite_sequence (name, seq) VALUES ('raw_contacts', 100);
            CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,
                is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0 DATA_COLUMNS, data15 BLOB);
            CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_type TEXT, account_name TEXT,
                auto_add INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,
                group_visible INTEGER NOT NULL DEFAULT 1);
            CREATE VIEW contacts_view AS SELECT c.*, $DISPLAY_NAME AS display_name, 'lookup' || c._id AS lookup, 1 AS in_visible_group,
                CASE WHEN EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id
                    AND d.mimetype = '$PHOTO' AND d.data15 IS NOT NULL)
                THEN 'content://com.android.contacts/contacts/' || c._id || '/photo' END AS photo_thumb_uri
                FROM contacts c;
            CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, 1 AS in_visible_group FROM data d
                JOIN raw_contacts r ON d.raw_contact_id = r._id;
            CREATE TRIGGER data_changed AFTER INSERT ON data BEGIN UPDATE contacts SET contact_last_updated_timestamp =
                CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = NEW.raw_contact_id); END;
            CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; DELETE FROM contacts WHERE _id = OLD.contact_id AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = OLD.contact_id); END;
            CREATE TRIGGER contact_deleted AFTER DELETE ON contacts BEGIN DELETE FROM raw_contacts WHERE contact_id = OLD._id; END;
        """
    }
}
