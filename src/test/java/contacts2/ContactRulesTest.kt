/*
 * Checks the contact helpers: chunking of batch operations and id lists, selections and their
 * arguments, and the columns and MIME types that requested properties map to. It also checks that
 * a Contact map round-trips and turns into data rows. RecordingProvider is registered under the
 * recording authority and only records batch sizes, so chunking can be seen from outside. One test
 * inserts a real contact with ContactsHost and reads it back through getContact with account and
 * raw id filters.
 */
package contacts2

import accounts.AccountKey
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import contacts.BatchOperations
import model.Contact
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.ContactsHost

@RunWith(RobolectricTestRunner::class)
class ContactRulesTest {

    /** Records the size of each batch it is handed. */
    class RecordingProvider : ContentProvider() {
        /**
         * Each result URI carries the batch number and the index within the batch, so a result
         * shows which chunk produced it.
         */
        override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
            batches += operations.size
            return Array(operations.size) { ContentProviderResult(Uri.parse("content://recording/${batches.size}/$it")) }
        }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(u: Uri) = null

        /**
         * Kept in the companion object so the list outlives provider instances; the test clears it
         * after setup.
         */
        companion object { val batches = mutableListOf<Int>() }
    }

    @Test
    fun batchesAreChunkedAt200OperationsAndIdListsAt900() {
        Robolectric.setupContentProvider(RecordingProvider::class.java, "recording")
        // Cleared after registering, so batches from earlier runs are not counted.
        RecordingProvider.batches.clear()
        val resolver = org.robolectric.RuntimeEnvironment.getApplication().contentResolver
        val ops = List(450) { ContentProviderOperation.newDelete(Uri.parse("content://recording/x")).build() }
        BatchOperations.applyInChunks(resolver, "recording", ops)
        // The 450 operations split into 200, 200 and 50.
        assertEquals(listOf(200, 200, 50), RecordingProvider.batches)
        val results = BatchOperations.applyInChunksForResults(resolver, "recording", ops)
        // The list was not cleared, so this second run adds batches 4 to 6, and operation 449 is
        // index 49 of the sixth batch (449 = 200 + 200 + 49).
        assertEquals("content://recording/6/49", results[449].uri.toString())
        val chunks = mutableListOf<Int>()
        // Id lists chunk at 900, so 1801 ids give 900, 900 and 1.
        BatchOperations.forEachChunk(List(1801) { it }) { chunks += it.size }
        assertEquals(listOf(900, 900, 1), chunks)
        // In 0..200, only 99 and 199 count as boundaries.
        assertEquals(listOf(99, 199), (0..200).filter(BatchOperations::isBatchBoundary))
    }

    @Test
    fun selectionsListTheirArgumentsInClauseOrder() {
        val resolver = org.robolectric.RuntimeEnvironment.getApplication().contentResolver
        // With a single contact id, the id list is not used, and the raw ids take the place of an
        // account lookup. The arguments follow the clause order: contact id, MIME type, then raw
        // ids as strings.
        val byContact = ContactSelectionBuilder.buildSelection("7", listOf("8"), listOf(3L, 4L), AccountKey("t", "n"), setOf(Phone.CONTENT_ITEM_TYPE), resolver)
        assertEquals("contact_id = ? AND in_visible_group = 1 AND mimetype IN (?) AND raw_contact_id IN (?,?)", byContact.selection)
        assertArrayEquals(arrayOf("7", Phone.CONTENT_ITEM_TYPE, "3", "4"), byContact.selectionArgs)
        // An empty raw id list adds no clause; no ids at all leave only the visibility clause.
        assertEquals("contact_id IN (?,?) AND in_visible_group = 1", ContactSelectionBuilder.buildSelection(null, listOf("1", "2"), emptyList(), null, null, resolver).selection)
        // No ids leaves only the visibility clause, with null arguments rather than an empty
        // array.
        val all = ContactSelectionBuilder.buildSelectionByContactIds(emptyList())
        assertEquals("in_visible_group = 1", all.selection)
        assertNull(all.selectionArgs)
    }

    @Test
    fun anAccountRestrictsTheDataRowsToItsRawContacts() {
        val host = ContactsHost()
        // Only the first component of the insert result, the contact id, is used.
        val (id) = host.insert(mapOf("displayName" to "Ada"))
        val other = ContactSelectionBuilder.buildSelection(id, null, null, AccountKey("t", "n"), null, host.app.contentResolver)
        // The contact has no raw contacts in that account, so the raw id clause is empty.
        assertEquals("contact_id = ? AND in_visible_group = 1 AND raw_contact_id IN ()", other.selection)
        // The contact has no raw contact in that account, so none of its rows are read.
        val elsewhere = host.call("getContact", mapOf("id" to id, "properties" to listOf("name"), "account" to mapOf("type" to "t", "name" to "n")))
        assertEquals(null, (elsewhere.value as Map<*, *>)["name"])
        // The inserted contact has exactly one raw contact.
        val local = RawContactLookup.getRawContactIds(host.app.contentResolver, id)
        assertEquals(1, local.size)
        // Raw contact ids sent from Dart as Int restrict the rows like Long ones.
        val reply = host.call("getContact", mapOf("id" to id, "properties" to listOf("name"), "rawContactIds" to listOf(1)))
        assertEquals(null, (reply.value as Map<*, *>)["name"])
        // With its own raw id passed as an Int, the name comes back as a map, empty here, instead
        // of null.
        val own = host.call("getContact", mapOf("id" to id, "properties" to listOf("name"), "rawContactIds" to listOf(local[0].toInt())))
        assertEquals(emptyMap<String, Any>(), (own.value as Map<*, *>)["name"])
    }

    @Test
    fun propertiesMapToColumnsAndMimeTypes() {
        // Unknown properties add no column, while favorite and timestamp map to starred and the
        // last-updated timestamp; with the flag true, the thumbnail URI comes last.
        assertArrayEquals(arrayOf("_id", "display_name", "starred", "contact_last_updated_timestamp", "photo_thumb_uri"),
            ContactQueryHelper.getContactProjection(setOf("timestamp", "favorite", "unknown"), true))
        // A phone request gives the shared id columns first, then data1, data4, data2, data3 and
        // is_primary.
        assertEquals(listOf("contact_id", "mimetype", "_id", "raw_contact_id", "data1", "data4", "data2", "data3", "is_primary"),
            ContactQueryHelper.getDataColumns(setOf("phone")))
        // favorite adds no MIME type, while name brings both the structured name and nickname
        // types.
        assertEquals(setOf(StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE), ContactQueryHelper.getMimeTypes(setOf("name", "favorite")))
        // Partition sizes: 10 types give 3, 3, 3 and 1, while 5 give 2, 2 and 1.
        assertEquals(listOf(3, 3, 3, 1), ContactLoader.partitionMimeTypes((1..10).map { "$it" }.toSet()).map { it.size })
        assertEquals(listOf(2, 2, 1), ContactLoader.partitionMimeTypes((1..5).map { "$it" }.toSet()).map { it.size })
    }

    @Test
    fun aContactMapRoundTripsAndBecomesRows() {
        val map = mapOf(
            "id" to "5", "displayName" to "Ada Lovelace", "name" to mapOf("first" to "Ada", "nickname" to "Countess"),
            "phone" to listOf(mapOf("number" to "+1", "type" to "work", "isPrimary" to true)), "email" to listOf(mapOf("address" to "a@b", "type" to 2)),
            "favorite" to true, "ringtone" to "content://r/1", "sendToVoicemail" to false, "timestamp" to 12L,
            "photo" to byteArrayOf(1), "photoThumbnail" to byteArrayOf(2),
            "lookupKey" to "k", "identifiers" to listOf(mapOf("rawContactId" to "101", "sourceId" to null, "account" to mapOf("type" to "t", "name" to "n"))),
        )
        val back = Contact.fromMap(map).toMap()
        // Photo keys are left out of the map comparison, and only the thumbnail bytes are checked
        // after the round trip.
        assertEquals(map.filterKeys { !it.startsWith("photo") }, back.filterKeys { !it.startsWith("photo") })
        assertArrayEquals(byteArrayOf(2), back["photoThumbnail"] as ByteArray)

        // One row per kind, in this order: structured name, nickname, phone, email.
        val rows = RawContactOperations.toContentValues(Contact.fromMap(map))
        assertEquals(listOf(StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),
            rows.map { it.getAsString(ContactsContract.Data.MIMETYPE) })
        // The type string work becomes the Phone.TYPE_WORK constant.
        assertEquals(Phone.TYPE_WORK, rows[2].getAsInteger(Phone.TYPE))
        // The display name is stored on the structured name row.
        assertEquals("Ada Lovelace", rows[0].getAsString(StructuredName.DISPLAY_NAME))
    }
}
