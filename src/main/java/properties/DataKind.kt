package properties

import android.content.ContentValues
import android.database.Cursor
import android.provider.ContactsContract
import contacts.CursorReader
import labels.PhoneType

/**
 * One kind of contact data row (phone, email...): its mime type and, for each value, the key it has
 * in the channel's map and the data column it is stored in.
 */
open class DataKind<T>(
    val mimeType: String,
    private val fields: List<Field>,
    private val create: (Map<String, Any?>) -> T,
) {
    class Field(val key: String, val column: String, val type: Type = Type.TEXT)

    /** How a column's value is read and written: text, a number, a 0/1 flag, or a phone type name. */
    enum class Type { TEXT, INT, FLAG, PHONE_TYPE }

    fun fromCursor(cursor: Cursor): T = create(read(cursor))

    fun fromMap(map: Map<*, *>): T = create(buildMap { fields.forEach { f -> map[f.key]?.let { put(f.key, it) } } })

    /** The values of the cursor's current row, null columns left out. */
    fun read(cursor: Cursor): Map<String, Any?> = buildMap {
        for (f in fields) {
            val index = CursorReader.getColumnIndex(cursor, f.column)
            if (index < 0 || cursor.isNull(index)) continue
            put(f.key, when (f.type) {
                Type.TEXT -> cursor.getString(index)
                Type.INT -> cursor.getInt(index)
                Type.FLAG -> cursor.getInt(index) != 0
                Type.PHONE_TYPE -> PhoneType.of(cursor.getInt(index)).label
            })
        }
    }

    /** The data row for these values, with its mime type. */
    fun toValues(values: Map<String, Any?>): ContentValues = ContentValues().apply {
        put(ContactsContract.Data.MIMETYPE, mimeType)
        for (f in fields) {
            val value = values[f.key] ?: continue
            when (f.type) {
                Type.TEXT -> put(f.column, value.toString())
                Type.INT -> put(f.column, (value as Number).toInt())
                Type.FLAG -> put(f.column, if (value == true) 1 else 0)
                Type.PHONE_TYPE -> put(f.column, PhoneType(value.toString()).code)
            }
        }
    }
}

/**
 * One data row of a contact, held as the values of its map form; equal values mean equal rows.
 */
abstract class DataItem(val values: Map<String, Any?>) {
    protected abstract val kind: DataKind<*>

    fun toMap(): Map<String, Any?> = values

    fun toValues(): ContentValues = kind.toValues(values)

    protected fun text(key: String): FieldValue? = (values[key] as? String)?.let(::FieldValue)

    override fun equals(other: Any?) = other is DataItem && other.javaClass == javaClass && other.values == values

    override fun hashCode() = values.hashCode()
}
