package properties

import android.provider.ContactsContract.CommonDataKinds.Event
import properties.DataKind.Field
import properties.DataKind.Type

/**
 * A date of a contact (birthday, anniversary...); the date is kept as stored text.
 */
class EventData(values: Map<String, Any?>) : DataItem(values) {
    val startDate get() = text("startDate")
    override val kind get() = Companion

    companion object : DataKind<EventData>(
        Event.CONTENT_ITEM_TYPE,
        listOf(
            Field("startDate", Event.START_DATE),
            Field("type", Event.TYPE, Type.INT),
            Field("label", Event.LABEL),
        ),
        { EventData(it) },
    )
}
