/*
 * Maps a website between its data row and the channel's map form.
 */
package properties

import android.provider.ContactsContract.CommonDataKinds.Website
import properties.DataKind.Field
import properties.DataKind.Type

/**
 * A website of a contact.
 */
class WebsiteData(values: Map<String, Any?>) : DataItem(values) {
    /**
     * Null when no url text is present.
     */
    val url get() = text("url")
    override val kind get() = Companion

    /**
     * type is stored as a number, and label holds the text for it.
     */
    companion object : DataKind<WebsiteData>(
        Website.CONTENT_ITEM_TYPE,
        listOf(
            Field("url", Website.URL),
            Field("type", Website.TYPE, Type.INT),
            Field("label", Website.LABEL),
        ),
        { WebsiteData(it) },
    )
}
