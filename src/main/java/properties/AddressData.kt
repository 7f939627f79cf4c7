/*
 * Maps a postal address between a structured-postal data row and the channel's map form. The
 * companion lists the key and column for each value, and DataKind reads and writes through that
 * list.
 */
package properties

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import properties.DataKind.Field
import properties.DataKind.Type

/**
 * A postal address of a contact.
 */
class AddressData(values: Map<String, Any?>) : DataItem(values) {
    /**
     * Null when the key is absent or its value is not a String.
     */
    val formattedAddress get() = text("formattedAddress")
    /**
     * Returning the companion lets DataItem.toValues write this address with the fields listed
     * below.
     */
    override val kind get() = Companion

    /**
     * The type is stored as a number. Keys missing from the values are left out of the row.
     */
    companion object : DataKind<AddressData>(
        StructuredPostal.CONTENT_ITEM_TYPE,
        listOf(
            Field("formattedAddress", StructuredPostal.FORMATTED_ADDRESS),
            Field("street", StructuredPostal.STREET),
            Field("pobox", StructuredPostal.POBOX),
            Field("neighborhood", StructuredPostal.NEIGHBORHOOD),
            Field("city", StructuredPostal.CITY),
            Field("region", StructuredPostal.REGION),
            Field("postcode", StructuredPostal.POSTCODE),
            Field("country", StructuredPostal.COUNTRY),
            Field("type", StructuredPostal.TYPE, Type.INT),
            Field("label", StructuredPostal.LABEL),
        ),
        { AddressData(it) },
    )
}
