/*
 * Maps a messaging account between its data row and the channel's map form.
 */
package properties

import android.provider.ContactsContract.CommonDataKinds.Im
import properties.DataKind.Field
import properties.DataKind.Type

/**
 * A messaging (social media) account of a contact.
 */
class ImData(values: Map<String, Any?>) : DataItem(values) {
    /**
     * The username is stored in the row's generic data column.
     */
    val username get() = text("username")
    override val kind get() = Companion

    /**
     * protocol is stored as a number; customProtocol holds the text.
     */
    companion object : DataKind<ImData>(
        Im.CONTENT_ITEM_TYPE,
        listOf(
            Field("username", Im.DATA),
            Field("protocol", Im.PROTOCOL, Type.INT),
            Field("customProtocol", Im.CUSTOM_PROTOCOL),
        ),
        { ImData(it) },
    )
}
