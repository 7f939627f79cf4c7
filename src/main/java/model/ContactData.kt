package model

import android.content.ContentResolver
import contacts2.ContactQueryHelper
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
 * A contact while it is being loaded: the contact-level fields of its contacts row and the data rows
 * read so far, possibly by several partitions.
 */
class ContactData(val id: String) {
    var displayName: String? = null
    var isFavorite: Boolean? = null
    var customRingtone: String? = null
    var sendToVoicemail: Boolean? = null
    var timestamp: Long? = null
    var lookupKey: String? = null
    var name: NameData? = null
    val emails = mutableListOf<EmailData>()
    val events = mutableListOf<EventData>()
    val notes = mutableListOf<NoteData>()
    val addresses = mutableListOf<AddressData>()
    val websites = mutableListOf<WebsiteData>()
    val phones = mutableListOf<PhoneData>()
    val organizations = mutableListOf<OrganizationData>()
    val socialMedia = mutableListOf<ImData>()
    val relations = mutableListOf<RelationData>()

    /** From the thumbnail column of photo data rows. */
    var photoThumbnail: ContactPhoto? = null

    /** From the contact's photo_thumb_uri, read when the photo is the only thing asked for. */
    var photo: ContactPhoto? = null
    var dataRows: List<Map<String, Any?>> = emptyList()
    val identifiers = mutableListOf<Identifier>()

    /** Takes the data rows that another partition read for this contact. */
    fun mergeFrom(other: ContactData) {
        emails += other.emails
        events += other.events
        notes += other.notes
        addresses += other.addresses
        websites += other.websites
        phones += other.phones
        organizations += other.organizations
        socialMedia += other.socialMedia
        relations += other.relations
        // Name and nickname rows may come from different partitions; their values are combined.
        name = other.name?.let { o -> name?.let { NameData(it.values + o.values) } ?: o } ?: name
        photoThumbnail = other.photoThumbnail ?: photoThumbnail
    }

    /** The contact with the given properties, each list in ContactQueryHelper's order. */
    fun toContact(properties: Set<String>, resolver: ContentResolver): Contact = Contact(
        id = id,
        displayName = displayName,
        name = name,
        phones = ContactQueryHelper.sortPhones(phones),
        emails = ContactQueryHelper.sortEmails(emails),
        addresses = ContactQueryHelper.sortAddresses(addresses),
        organizations = ContactQueryHelper.sortOrganizations(organizations),
        websites = ContactQueryHelper.sortWebsites(websites),
        socialMedia = ContactQueryHelper.sortSocialMedias(socialMedia),
        events = ContactQueryHelper.sortEvents(events),
        relations = ContactQueryHelper.sortRelations(relations),
        notes = ContactQueryHelper.sortNotes(notes),
        isFavorite = isFavorite,
        customRingtone = customRingtone,
        sendToVoicemail = sendToVoicemail,
        timestamp = timestamp,
        photo = photoThumbnail?.let { photo?.merge(it) ?: it } ?: photo,
        lookupKey = lookupKey,
        identifiers = identifiers.toList(),
        dataRows = dataRows,
        fields = properties,
    )
}
