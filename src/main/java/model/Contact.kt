/*
 * Carries a contact between the contacts provider and the method channel. The set of [fields] is
 * fixed when the contact is built: it is either passed in or worked out from which values are
 * present. toMap writes only those fields, and fromMap works the fields out from the keys the map
 * holds. Each list property converts itself through its own toMap and fromMap, and [items] lets
 * both directions handle the nine list properties by key.
 */
package model

import accounts.AccountKey
import properties.AddressData
import properties.ContactPhoto
import properties.DataItem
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
 * A contact as it crosses the method channel. Its map form uses the property keys ("phone",
 * "email", "favorite"...) plus "id", "displayName", "photo" and "lookupKey". [fields] are the
 * properties it carries: those a load asked for, or those present in the map it was read from.
 */
class Contact(
    val id: String? = null,
    val displayName: String? = null,
    val name: NameData? = null,
    val phones: List<PhoneData> = emptyList(),
    val emails: List<EmailData> = emptyList(),
    val addresses: List<AddressData> = emptyList(),
    val organizations: List<OrganizationData> = emptyList(),
    val websites: List<WebsiteData> = emptyList(),
    val socialMedia: List<ImData> = emptyList(),
    val events: List<EventData> = emptyList(),
    val relations: List<RelationData> = emptyList(),
    val notes: List<NoteData> = emptyList(),
    val isFavorite: Boolean? = null,
    val customRingtone: String? = null,
    val sendToVoicemail: Boolean? = null,
    val timestamp: Long? = null,
    val photo: ContactPhoto? = null,
    val lookupKey: String? = null,
    val identifiers: List<Identifier> = emptyList(),
    /** The contact's data rows (_id, raw_contact_id, mimetype) as the provider holds them. */
    val dataRows: List<Map<String, Any?>> = emptyList(),
    fields: Set<String>? = null,
) {
    /** Each list property under its key. */
    val items: Map<String, List<DataItem>>
        get() = linkedMapOf(
            "phone" to phones, "email" to emails, "address" to addresses, "organization" to organizations,
            "website" to websites, "socialMedia" to socialMedia, "event" to events, "relation" to relations,
            "note" to notes,
        )

    /**
     * When no fields are passed, they are derived: each list with at least one item, plus each
     * scalar whose value is non-null. For example, two phones and isFavorite = false give
     * {"phone", "favorite"}. A displayName alone is enough to add "name". "identifiers" is never
     * derived, so lookupKey and identifiers are left out of toMap unless fields names them.
     */
    val fields: Set<String> = fields ?: (items.filterValues { it.isNotEmpty() }.keys + listOfNotNull(
        "name".takeIf { name != null || displayName != null },
        "favorite".takeIf { isFavorite != null },
        "ringtone".takeIf { customRingtone != null },
        "sendToVoicemail".takeIf { sendToVoicemail != null },
        "timestamp".takeIf { timestamp != null },
        "photoThumbnail".takeIf { photo != null },
    ))

    fun toMap(): HashMap<String, Any?> {
        // id and displayName are written every time, even when they are null and even when fields
        // does not name them.
        val map = hashMapOf<String, Any?>("id" to id, "displayName" to displayName)
        // Only the names in fields are written. A name that matches none of these branches and no
        // key of items writes nothing, because items[field] is null.
        for (field in fields) when (field) {
            "name" -> map["name"] = name?.toMap()
            "favorite" -> map["favorite"] = isFavorite
            "ringtone" -> map["ringtone"] = customRingtone
            "sendToVoicemail" -> map["sendToVoicemail"] = sendToVoicemail
            "timestamp" -> map["timestamp"] = timestamp
            "photoThumbnail" -> {
                // The photoThumbnail field writes both images under their own keys. With no photo,
                // both keys hold null.
                map["photo"] = photo?.photoBytes
                map["photoThumbnail"] = photo?.thumbnailBytes
            }
            "identifiers" -> {
                // lookupKey has no field of its own; it is written with "identifiers".
                map["lookupKey"] = lookupKey
                map["identifiers"] = identifiers.map {
                    // The account is nested as a map of type and name, or is null when the raw
                    // contact has no account.
                    mapOf("rawContactId" to it.rawContactId, "sourceId" to it.sourceId,
                        "account" to it.account?.let { a -> mapOf("type" to a.type, "name" to a.name) })
                }
            }
            else -> items[field]?.let { list -> map[field] = list.map { it.toMap() } }
        }
        return map
    }

    companion object {
        /** Keys of the map form that belong to a property other than their own name. */
        private val FIELD_OF_KEY = mapOf(
            "displayName" to "name", "photo" to "photoThumbnail", "lookupKey" to "identifiers",
        )
        /**
         * These are the only names fromMap keeps as fields. Keys such as "id" are dropped, and so
         * is any key not listed here.
         */
        private val FIELDS = setOf(
            "name", "phone", "email", "address", "organization", "website", "socialMedia", "event", "relation",
            "note", "favorite", "ringtone", "sendToVoicemail", "timestamp", "photoThumbnail", "identifiers",
        )

        /**
         * Every read uses a safe cast, so a value of the wrong type becomes null or an empty list
         * instead of failing.
         */
        fun fromMap(map: Map<*, *>): Contact {
            // A missing key or a value that is not a list gives an empty list. Elements that are
            // not maps are skipped.
            fun <T> list(key: String, read: (Map<*, *>) -> T) = (map[key] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map(read)
            // A photo is built when either image is present; the other one stays null.
            val photo = map["photo"] as? ByteArray
            val thumbnail = map["photoThumbnail"] as? ByteArray
            // Fields come from the keys present, not from their values. A key holding an empty
            // list or null still counts. For example, {"id", "phone": [], "photo": bytes} gives
            // {"phone", "photoThumbnail"}.
            return Contact(
                id = map["id"]?.toString(),
                displayName = map["displayName"] as? String,
                name = (map["name"] as? Map<*, *>)?.let(NameData::fromMap),
                phones = list("phone", PhoneData::fromMap),
                emails = list("email", EmailData::fromMap),
                addresses = list("address", AddressData::fromMap),
                organizations = list("organization", OrganizationData::fromMap),
                websites = list("website", WebsiteData::fromMap),
                socialMedia = list("socialMedia", ImData::fromMap),
                events = list("event", EventData::fromMap),
                relations = list("relation", RelationData::fromMap),
                notes = list("note", NoteData::fromMap),
                isFavorite = map["favorite"] as? Boolean,
                customRingtone = map["ringtone"] as? String,
                sendToVoicemail = map["sendToVoicemail"] as? Boolean,
                timestamp = (map["timestamp"] as? Number)?.toLong(),
                photo = if (photo != null || thumbnail != null) ContactPhoto(photo, thumbnail) else null,
                lookupKey = map["lookupKey"] as? String,
                identifiers = list("identifiers") {
                    // rawContactId goes through toString, so a numeric id read from the map
                    // becomes text.
                    Identifier(it["rawContactId"]?.toString(), it["sourceId"] as? String, AccountKey.fromMap(it["account"] as? Map<*, *>))
                },
                fields = map.keys.map { FIELD_OF_KEY[it] ?: it.toString() }.filter { it in FIELDS }.toSet(),
            )
        }
    }
}
