package properties

import android.provider.ContactsContract.CommonDataKinds.Phone
import properties.DataKind.Field
import properties.DataKind.Type
import labels.PhoneType

/**
 * A phone number of a contact.
 */
class PhoneData(values: Map<String, Any?>) : DataItem(values) {
    /** A number as read from a source with no types of its own (a SIM card), with its type. */
    constructor(number: String?, type: PhoneType?) :
        this(listOfNotNull(number?.let { "number" to it }, type?.let { "type" to it.label }).toMap())

    val number get() = text("number")
    val isPrimary get() = values["isPrimary"] as Boolean?
    override val kind get() = Companion

    companion object : DataKind<PhoneData>(
        Phone.CONTENT_ITEM_TYPE,
        listOf(
            Field("number", Phone.NUMBER),
            Field("normalizedNumber", Phone.NORMALIZED_NUMBER),
            Field("type", Phone.TYPE, Type.PHONE_TYPE),
            Field("label", Phone.LABEL),
            Field("isPrimary", Phone.IS_PRIMARY, Type.FLAG),
        ),
        { PhoneData(it) },
    )
}
