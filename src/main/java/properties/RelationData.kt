/*
 * Maps a related person between their data row and the channel's map form.
 */
package properties

import android.provider.ContactsContract.CommonDataKinds.Relation
import properties.DataKind.Field
import properties.DataKind.Type

/**
 * A person related to a contact.
 */
class RelationData(values: Map<String, Any?>) : DataItem(values) {
    /**
     * Null when the name key is absent or its value is not text.
     */
    val name get() = text("name")
    override val kind get() = Companion

    /**
     * type is stored as a number, and label holds the text for it.
     */
    companion object : DataKind<RelationData>(
        Relation.CONTENT_ITEM_TYPE,
        listOf(
            Field("name", Relation.NAME),
            Field("type", Relation.TYPE, Type.INT),
            Field("label", Relation.LABEL),
        ),
        { RelationData(it) },
    )
}
