/*
 * Maps an email address between its data row and the channel's map form, using the fields listed
 * in the companion.
 */
package properties

import android.provider.ContactsContract.CommonDataKinds.Email
import properties.DataKind.Field
import properties.DataKind.Type

/**
 * An email address of a contact.
 */
class EmailData(values: Map<String, Any?>) : DataItem(values) {
    val address get() = text("address")
    /**
     * isPrimary is read as a 0/1 flag; it is null when the row did not set it.
     */
    val isPrimary get() = values["isPrimary"] as Boolean?
    override val kind get() = Companion

    /**
     * Only a nonzero stored flag reads back as true.
     */
    companion object : DataKind<EmailData>(
        Email.CONTENT_ITEM_TYPE,
        listOf(
            Field("address", Email.ADDRESS),
            Field("type", Email.TYPE, Type.INT),
            Field("label", Email.LABEL),
            Field("isPrimary", Email.IS_PRIMARY, Type.FLAG),
        ),
        { EmailData(it) },
    )
}
