package contacts2

import model.Contact

/**
 * The properties an update loads and rewrites: those the new contact carries, and always the photo,
 * which an update either sets or clears.
 */
internal object ContactFieldSet {
    fun fields(contact: Contact): Set<String> = contact.fields + "photoThumbnail"

    fun fieldsOf(contacts: List<Contact>): Set<String> = contacts.flatMapTo(mutableSetOf()) { fields(it) }
}
