/*
 * Tests the contacts plugin's named calls through ContactsHost under Robolectric. The calls
 * covered are fetch with properties, filters and limits, getContact, single and batch insert,
 * single and batch update, delete, the insert and pick screens, SIM contacts, the profile, and
 * error replies. Each test seeds contacts with host.insert or with raw resolver inserts. It then
 * reads them back through host.fetch or host.call and compares the returned maps. A call made with
 * wait = false gives a pending reply, which settles only after the test feeds
 * binding.onActivityResult.
 */
package app.contacts

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ContactsHost

@RunWith(RobolectricTestRunner::class)
class ContactsPluginTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test works against
     * its own host.
     */
    private val host = ContactsHost()
    /**
     * ada has a structured first/last name, a phone with a string type label and an email whose
     * type is the integer 2, while the other two fixtures give only a displayName.
     */
    private val ada = mapOf("name" to mapOf("first" to "Ada", "last" to "Lovelace"), "phone" to listOf(mapOf("number" to "+15551234", "type" to "mobile")),
        "email" to listOf(mapOf("address" to "ada@example.com", "type" to 2)))
    private val charles = mapOf("displayName" to "Charles Babbage", "phone" to listOf(mapOf("number" to "+15552222", "type" to "home")))
    private val grace = mapOf("displayName" to "Grace Hopper", "email" to listOf(mapOf("address" to "grace@navy.example")))

    /**
     * Reduces fetched contacts to their display names, so both order and membership can be
     * compared as one list.
     */
    private fun names(list: List<Map<String, Any?>>) = list.map { it["displayName"] }

    @Test
    fun fetchReturnsTheRequestedPropertiesSortedByName() {
        // The contacts go in out of order, so the alphabetical result shows that fetch sorts by
        // display name. ada's display name comes back as "Ada Lovelace", joined from her first and
        // last names.
        host.insert(grace, charles, ada)
        val all = host.fetch(mapOf("properties" to listOf("phone", "email")))
        assertEquals(listOf("Ada Lovelace", "Charles Babbage", "Grace Hopper"), names(all))
        // A phone entry is read back with an added isPrimary of false beside the number and type
        // that were written.
        assertEquals(listOf(mapOf("number" to "+15551234", "type" to "mobile", "isPrimary" to false)), all[0]["phone"])
        // "name" was not among the requested properties, so its key is absent rather than present
        // with null.
        assertEquals(false, all[0].containsKey("name"))
    }

    @Test
    fun fetchFiltersByIdNamePhoneEmailAccountAndLimit() {
        // The ids come back in insertion order, and the third one is not needed here.
        val (a, c, _) = host.insert(ada, charles, grace)
        // "hopp" finds "Grace Hopper", so the name filter is expected to match a part of the name
        // regardless of case.
        assertEquals(listOf("Grace Hopper"), names(host.fetch(mapOf("filter" to mapOf("name" to "hopp")))))
        // Only charles's number "+15552222" contains "2222".
        assertEquals(listOf("Charles Babbage"), names(host.fetch(mapOf("filter" to mapOf("phone" to "2222")))))
        assertEquals(listOf("Grace Hopper"), names(host.fetch(mapOf("filter" to mapOf("email" to "navy")))))
        // The ids are asked for as [c, a] but come back in name order, not request order.
        assertEquals(listOf("Ada Lovelace", "Charles Babbage"), names(host.fetch(mapOf("filter" to mapOf("id" to listOf(c, a))))))
        // limit 2 keeps the first two contacts in name order and drops grace.
        assertEquals(listOf("Ada Lovelace", "Charles Babbage"), names(host.fetch(mapOf("limit" to 2))))
        assertEquals(emptyList<Any>(), host.fetch(mapOf("account" to mapOf("type" to "com.example", "name" to "x"))))
        // A filter that matches nothing returns nothing, not every contact.
        assertEquals(emptyList<Any>(), host.fetch(mapOf("filter" to mapOf("name" to "nobody"))))
        // An empty id list still counts as a filter, so it yields no contacts instead of being
        // ignored.
        assertEquals(emptyList<Any>(), host.fetch(mapOf("filter" to mapOf("id" to emptyList<String>()))))
    }

    @Test
    fun getContactByIdAndByLookupKeyOrAnError() {
        val (id) = host.insert(ada)
        // Asking for "identifiers" is what makes lookupKey available in the result used below.
        val contact = host.call("getContact", mapOf("id" to id, "properties" to listOf("name", "identifiers"))).value as Map<*, *>
        assertEquals(mapOf("first" to "Ada", "last" to "Lovelace"), contact["name"])
        // With lookup true, the id argument is read as a lookup key, and it resolves to the same
        // contact id.
        val byLookup = host.call("getContact", mapOf("id" to contact["lookupKey"], "lookup" to true)).value as Map<*, *>
        assertEquals(id, byLookup["id"])
        val missing = host.call("getContact", mapOf("id" to "99"))
        // An unknown id replies with the error code and a message naming that id.
        assertEquals("flutter_contacts_error" to "Contact with ID 99 not found", missing.code to missing.message)
    }

    @Test
    fun insertWritesTheFieldsFlagsAndPhoto() {
        val photo = byteArrayOf(1, 2, 3)
        // The favorite flag and a three-byte photo are merged into the ada fixture, and
        // insertContact replies with the new id as a String.
        val id = host.call("insertContact", mapOf("contact" to ada + mapOf("favorite" to true, "photo" to photo))).value as String
        val contact = host.call("getContact", mapOf("id" to id, "properties" to listOf("email", "favorite", "photoThumbnail"))).value as Map<*, *>
        assertEquals(true, contact["favorite"])
        assertEquals("ada@example.com", (contact["email"] as List<Map<*, *>>)[0]["address"])
        // The photo bytes come back byte for byte as photoThumbnail.
        assertArrayEquals(photo, contact["photoThumbnail"] as ByteArray)
    }

    @Test
    fun batchInsertRepliesTheIdsInOrder() {
        // Each contact carries a display name, two phones and one note.
        val many = (1..60).map { mapOf("displayName" to "Person $it", "phone" to listOf(mapOf("number" to "$it"), mapOf("number" to "0$it")), "note" to listOf(mapOf("note" to "n$it"))) }
        // 60 contacts of 4 operations each pass 200 operations, so the batch is flushed in parts.
        val ids = host.call("insertContacts", mapOf("contacts" to many)).value as List<String>
        // 60 distinct ids show that no id is reused across the separately flushed parts.
        assertEquals(60, ids.toSet().size)
        // Maps each fetched id to its display name, so the reply order can be checked against the
        // input.
        val byId = host.fetch(mapOf("properties" to listOf("note"))).associate { it["id"] to it["displayName"] }
        // ids[i] must belong to "Person i+1", so replies keep request order even across flushes.
        // For example, ids[59] maps to "Person 60".
        assertEquals((1..60).map { "Person $it" }, ids.map { byId[it] })
    }

    @Test
    fun updateRewritesGivenFieldsKeepsOthersAndClearsAnUnsentPhoto() {
        // The contact starts with a one-byte photo, so the update can show it being removed.
        val id = host.call("insertContact", mapOf("contact" to ada + ("photo" to byteArrayOf(9)))).value as String
        // The update sends an id, a new phone list and sendToVoicemail, but sends no email and no
        // photo.
        val update = mapOf("id" to id, "phone" to listOf(mapOf("number" to "+15550000", "type" to "work")), "sendToVoicemail" to true)
        // A successful updateContact replies with null.
        assertNull(host.call("updateContact", mapOf("contact" to update)).value)
        val contact = host.call("getContact", mapOf("id" to id, "properties" to listOf("phone", "email", "sendToVoicemail", "photoThumbnail"))).value as Map<*, *>
        // The phone list is replaced rather than merged, so only the new number remains.
        assertEquals(listOf("+15550000"), (contact["phone"] as List<Map<*, *>>).map { it["number"] })
        // Email was not sent in the update, so the one stored email is kept.
        assertEquals(1, (contact["email"] as List<*>).size)
        assertEquals(true, contact["sendToVoicemail"])
        // Unlike email, a photo that the update leaves out is removed.
        assertNull(contact["photoThumbnail"])
        // A contact map without an id is refused with this message.
        assertEquals("Contact ID is required for update", host.call("updateContact", mapOf("contact" to ada)).message)
    }

    @Test
    fun batchUpdateRejectsTheWholeBatchForOneUnknownId() {
        val (a, c) = host.insert(ada, charles)
        // The batch pairs a valid update for a with an update for the unknown id "42".
        val rejected = host.call("updateContacts", mapOf("contacts" to listOf(mapOf("id" to a, "note" to listOf(mapOf("note" to "x"))), mapOf("id" to "42"))))
        // The error message lists only the unknown id.
        assertEquals("No raw contacts found for contact(s): 42", rejected.message)
        host.call("updateContacts", mapOf("contacts" to listOf(mapOf("id" to a, "note" to listOf(mapOf("note" to "A"))), mapOf("id" to c, "note" to listOf(mapOf("note" to "C"))))))
        // Each contact ends up with just its own note, in name order: ada first, then charles.
        assertEquals(listOf(listOf(mapOf("note" to "A")), listOf(mapOf("note" to "C"))), host.fetch(mapOf("properties" to listOf("note"))).map { it["note"] })
    }

    @Test
    fun deleteAndBatchDeleteRemoveContacts() {
        val (a, c, g) = host.insert(ada, charles, grace)
        // Deleting a removes it from fetch results, and the other two stay.
        host.call("deleteContact", mapOf("id" to a))
        assertEquals(listOf("Charles Babbage", "Grace Hopper"), names(host.fetch(emptyMap())))
        // The id list also holds 7, an integer that matches no inserted contact, yet c and g are
        // still removed.
        host.call("deleteContacts", mapOf("ids" to listOf(c, g, 7)))
        assertEquals(emptyList<Any>(), host.fetch(emptyMap()))
    }

    @Test
    fun theInsertScreenGetsTheContactsValuesAndRepliesTheNewIdOrNull() {
        // With wait = false, the reply stays pending until an activity result is delivered.
        val reply = host.call("openInsertScreen", mapOf("contact" to charles), wait = false)
        val started = host.startedForResult()
        assertEquals(Intent.ACTION_INSERT, started.intent.action)
        // The contact travels as ContentValues rows in the Insert.DATA extra. data1 of the first
        // row is the display name and data1 of the second is the phone number.
        val values = started.intent.getParcelableArrayListExtra<ContentValues>(ContactsContract.Intents.Insert.DATA)!!
        assertEquals(listOf("Charles Babbage", "+15552222"), values.map { it.getAsString("data1") })
        // RESULT_OK with a contacts URI ending in 12 makes the reply "12", taken from the URI's
        // last segment.
        host.binding.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/12")))
        assertEquals("12", reply.await().value)

        // The insert screen also opens when no contact argument is given.
        val cancelled = host.call("openInsertScreen", wait = false)
        host.binding.onActivityResult(host.startedForResult().requestCode, Activity.RESULT_CANCELED, null)
        // A cancelled screen replies null instead of an error.
        assertNull(cancelled.await().value)
    }

    @Test
    fun pickRepliesThePickedIdOrNull() {
        val reply = host.call("pickContact", wait = false)
        val started = host.startedForResult()
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        // The picked contact's id is the last segment of the returned URI, here "5".
        host.binding.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/5")))
        assertEquals("5", reply.await().value)
        val cancelled = host.call("pickContact", wait = false)
        host.binding.onActivityResult(host.startedForResult().requestCode, Activity.RESULT_CANCELED, null)
        assertNull(cancelled.await().value)
    }

    @Test
    fun simContactsKeepRowsWithANameOrNumber() {
        // Three SIM rows are written: one with a name and number, one with only a number, and one
        // with neither.
        listOf("Ada" to "+1", "" to "+2", "" to "").forEach { (name, number) ->
            host.app.contentResolver.insert(Uri.parse("content://icc/adn"), ContentValues().apply { put("name", name); put("number", number) })
        }
        val sim = host.call("get").value as List<Map<*, *>>
        // The row with neither a name nor a number is dropped. A row with only a number uses that
        // number as its displayName.
        assertEquals(listOf("Ada", "+2"), sim.map { it["displayName"] })
        // SIM phones are typed "mobile" and carry no isPrimary key, unlike phones read from
        // regular contacts.
        assertEquals(listOf(mapOf("number" to "+1", "type" to "mobile")), sim[0]["phone"])
    }

    @Test
    fun theProfileIsReadWithItsDataRowsAndNotListedAmongContacts() {
        val resolver = host.app.contentResolver
        // The profile raw contact is inserted empty, and its id is the last segment of the
        // returned URI.
        val raw = resolver.insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, ContentValues())!!
        resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            // The phone data row is tied to the profile raw contact through RAW_CONTACT_ID.
            put(ContactsContract.Data.RAW_CONTACT_ID, raw.lastPathSegment); put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15559999")
        })
        val profile = host.call("getProfile", mapOf("properties" to listOf("phone"))).value as Map<*, *>
        // With no name row present, the profile's display name falls back to its phone number.
        assertEquals("+15559999", profile["displayName"])
        // The profile is not among the contacts that fetch returns.
        assertEquals(emptyList<Any>(), host.fetch(emptyMap()))
    }

    @Test
    fun errorRepliesForMissingArgumentsAndUnknownMethods() {
        // A missing contact argument gives the error code rather than an exception.
        assertEquals("flutter_contacts_error", host.call("insertContact", emptyMap<String, Any>()).code)
        assertEquals("flutter_contacts_error", host.call("deleteContact").code)
        // An unknown method name is answered as not implemented, which is different from an error
        // reply.
        assertEquals(true, host.call("sync").notImplemented)
    }
}
