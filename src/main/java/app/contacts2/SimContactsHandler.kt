/*
 * Reads the phone book stored on the SIM card through a content provider and sends it back on the
 * channel as a list of maps. dispatch ignores the call's arguments and always reads every row.
 * readContacts turns each row into a Contact with at most one phone, typed "mobile". Rows with no
 * id, or with both name and number empty, are dropped.
 */
package app.contacts2

import android.content.Context
import android.net.Uri
import contacts.ContactsMethodHandler
import contacts.CursorReader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import model.Contact
import labels.PhoneType
import properties.PhoneData

class SimContactsHandler(
    context: Context,
    executor: ExecutorService,
) : ContactsMethodHandler(context, executor) {

    override fun dispatch(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val contacts = readContacts()
        val map: List<HashMap<String, Any?>> = contacts.map(Contact::toMap)
        postSuccess(result, map)
    }

    /**
     * The list is empty if the query returns null (through orEmpty) or if the cursor has no rows.
     */
    fun readContacts(): List<Contact> {
        val reader = CursorReader

        // Phonebook entries stored on the SIM card
        val uri = Uri.parse("content://icc/adn")
        val projection = arrayOf("_id", "name", "number")
        return context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return emptyList()
            buildList {
                do {
                    val id = reader.getString(c, "_id")
                    val contact = if (id != null) {
                        val rawName = reader.getStringOrDefault(c, "name")
                        val rawNumber = reader.getStringOrDefault(c, "number")
                        // For example, a row with an empty name and number "555" is kept, with
                        // displayName "555". A row where both are empty is skipped.
                        if (rawName.isEmpty() && rawNumber.isEmpty()) null
                        else Contact(
                            id = id,
                            displayName = rawName.ifEmpty { rawNumber },
                            phones = rawNumber.takeIf(String::isNotEmpty)?.let { n ->
                                listOf(PhoneData(
                                    number = n,
                                    type = PhoneType("mobile")
                                ))
                            } ?: emptyList(),
                        )
                    } else null
                    // Skipped rows are added as null and removed by the filterNotNull below.
                    add(contact)
                } while (c.moveToNext())
            }.filterNotNull()
        }.orEmpty()
    }

}
