package properties

import android.content.ContentValues
import android.database.Cursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import contacts.CursorReader
import properties.DataKind.Field

/**
 * A contact's name: the parts of its structured-name row and the nickname of its nickname row.
 */
class NameData(val values: Map<String, Any?>) {

    fun toMap(): Map<String, Any?> = values

    /** The structured-name row, carrying the display name, and a nickname row when there is a nickname. */
    fun toValues(displayName: String?): List<ContentValues> = listOfNotNull(
        STRUCTURED.toValues(values).apply { displayName?.let { put(StructuredName.DISPLAY_NAME, it) } },
        (values["nickname"] as? String)?.let { NICKNAME.toValues(values) },
    )

    override fun equals(other: Any?) = other is NameData && other.values == values

    override fun hashCode() = values.hashCode()

    companion object {
        private val STRUCTURED = DataKind(
            StructuredName.CONTENT_ITEM_TYPE,
            listOf(
                Field("prefix", StructuredName.PREFIX),
                Field("first", StructuredName.GIVEN_NAME),
                Field("middle", StructuredName.MIDDLE_NAME),
                Field("last", StructuredName.FAMILY_NAME),
                Field("suffix", StructuredName.SUFFIX),
                Field("firstPhonetic", StructuredName.PHONETIC_GIVEN_NAME),
                Field("middlePhonetic", StructuredName.PHONETIC_MIDDLE_NAME),
                Field("lastPhonetic", StructuredName.PHONETIC_FAMILY_NAME),
            ),
        ) { it }
        private val NICKNAME = DataKind(Nickname.CONTENT_ITEM_TYPE, listOf(Field("nickname", Nickname.NAME))) { it }

        /**
         * Folds a structured-name or nickname row into the name read so far: a nickname row sets the
         * nickname, a structured-name row the parts. On a structured-name row data1 is the display
         * name, so the row's mime type decides what is read.
         */
        fun fromCursor(cursor: Cursor, current: NameData?): NameData? {
            val nickname = CursorReader.getString(cursor, ContactsContract.Data.MIMETYPE) == Nickname.CONTENT_ITEM_TYPE
            val read = if (nickname) NICKNAME.read(cursor) else STRUCTURED.read(cursor)
            val kept = current?.values.orEmpty().filterKeys { (it == "nickname") != nickname }
            return NameData(kept + read)
        }

        fun fromMap(map: Map<*, *>): NameData = NameData(STRUCTURED.fromMap(map) + NICKNAME.fromMap(map))
    }
}
