/*
 * Maps an organization between its data row and the channel's map form, through the key and column
 * pairs listed in the companion.
 */
package properties

import android.provider.ContactsContract.CommonDataKinds.Organization
import properties.DataKind.Field
import properties.DataKind.Type

/**
 * An organization a contact belongs to.
 */
class OrganizationData(values: Map<String, Any?>) : DataItem(values) {
    /**
     * Null when no company text was read or given.
     */
    val company get() = text("company")
    /**
     * Lets DataItem.toValues write all seven organization fields.
     */
    override val kind get() = Companion

    /**
     * Every field here is text, so each value is written through toString.
     */
    companion object : DataKind<OrganizationData>(
        Organization.CONTENT_ITEM_TYPE,
        listOf(
            Field("company", Organization.COMPANY),
            Field("title", Organization.TITLE),
            Field("department", Organization.DEPARTMENT),
            Field("jobDescription", Organization.JOB_DESCRIPTION),
            Field("symbol", Organization.SYMBOL),
            Field("phoneticName", Organization.PHONETIC_NAME),
            Field("officeLocation", Organization.OFFICE_LOCATION),
        ),
        { OrganizationData(it) },
    )
}
