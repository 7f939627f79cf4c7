/*
 * Maps a note between its data row and the channel's map form.
 */
package properties

import android.provider.ContactsContract.CommonDataKinds.Note
import properties.DataKind.Field
import properties.DataKind.Type

/**
 * A note on a contact.
 */
class NoteData(values: Map<String, Any?>) : DataItem(values) {
    /**
     * Null when the note key is absent or its value is not text.
     */
    val note get() = text("note")
    override val kind get() = Companion

    /**
     * A note row carries a single text value.
     */
    companion object : DataKind<NoteData>(
        Note.CONTENT_ITEM_TYPE,
        listOf(
            Field("note", Note.NOTE),
        ),
        { NoteData(it) },
    )
}
