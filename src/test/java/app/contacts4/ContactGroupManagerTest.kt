/*
 * Tests ContactGroupManager's group listing, lookup, membership changes and errors, plus
 * ContactLoader.getContactData, against Robolectric's contacts provider. Groups are written
 * straight to Groups.CONTENT_URI by the group helper, and contacts come from ContactsHost. Results
 * are compared by title, member count, id and account key.
 */
package app.contacts4

import accounts.AccountKey
import android.accounts.Account
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.Groups
import contacts2.ContactLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ContactsHost

@RunWith(RobolectricTestRunner::class)
class ContactGroupManagerTest {
    private val host = ContactsHost()
    private val resolver = host.app.contentResolver
    private val work = AccountKey("com.example", "work")

    /**
     * Inserts a group with the given title and account, where a null account writes null type and
     * name, plus any extra integer columns. It returns the new group's id, taken from the last
     * segment of the row URI.
     */
    private fun group(title: String, account: AccountKey?, vararg flags: Pair<String, Int>): String =
        resolver.insert(Groups.CONTENT_URI, ContentValues().apply {
            put(Groups.TITLE, title); put(Groups.ACCOUNT_TYPE, account?.type); put(Groups.ACCOUNT_NAME, account?.name)
            flags.forEach { (k, v) -> put(k, v) }
        })!!.lastPathSegment!!

    @Test
    fun groupsAreListedFoundJoinedAndLeft() {
        // Makes work the default account. The error checked at the end shows that the inserted
        // contacts have no raw contact in the home account.
        ContactsContract.Settings.setDefaultAccount(resolver, Account(work.name, work.type))
        val (ada, grace) = host.insert(mapOf("displayName" to "Ada"), mapOf("displayName" to "Grace"))
        val pioneers = group("Pioneers", work)
        val home = group("Home", AccountKey("com.example", "home"))
        // A favorites group and a deleted group, which the listings below leave out.
        group("Starred", work, Groups.FAVORITES to 1)
        group("Gone", work, Groups.DELETED to 1)

        ContactGroupManager.addContactsToGroup(resolver, pioneers, listOf(ada, grace))
        // Listing every account (null) with counts excludes Starred and Gone and sorts by title,
        // giving Home with 0 members and Pioneers with 2.
        assertEquals(
            listOf("Home" to 0, "Pioneers" to 2),
            ContactGroupManager.listGroupsForAccounts(resolver, null, true).map { it.title to it.memberCount },
        )
        // Restricted to the work account, only pioneers is listed, because Starred and Gone are
        // still excluded.
        assertEquals(listOf(pioneers), ContactGroupManager.listGroupsForAccounts(resolver, listOf(work), false).map { it.id })
        assertEquals(work, ContactGroupManager.findGroup(resolver, pioneers, false)!!.accountKey)
        assertEquals(listOf("Pioneers"), ContactGroupManager.getGroupsForContact(resolver, grace).map { it.title })
        // Filtering fetch by group id returns both members in name order.
        assertEquals(listOf("Ada", "Grace"), host.fetch(mapOf("filter" to mapOf("group" to pioneers))).map { it["displayName"] })

        ContactGroupManager.removeContactsFromGroup(resolver, pioneers, listOf(grace))
        assertEquals(emptyList<Any>(), ContactGroupManager.getGroupsForContact(resolver, grace))
        // After grace is removed, the Pioneers group counts 1 member.
        assertEquals(1, ContactGroupManager.findGroup(resolver, pioneers, true)!!.memberCount)
        // An unknown group id gives null rather than an exception.
        assertNull(ContactGroupManager.findGroup(resolver, "99", false))

        // Errors: a missing group, and a contact with no raw contact in the group's account.
        assertThrows(IllegalStateException::class.java) { ContactGroupManager.addContactsToGroup(resolver, "99", listOf(ada)) }
        val failure = assertThrows(IllegalStateException::class.java) { ContactGroupManager.addContactsToGroup(resolver, home, listOf(ada)) }
        // The message names the contact id and the group's account as type/name.
        assertEquals("No raw contacts found for contact: $ada matching group account: com.example/home", failure.message)
    }

    @Test
    fun getContactDataGroupsEveryRawRowByMimeType() {
        // The contact has a work phone and a two-byte photo.
        val (ada) = host.insert(mapOf("displayName" to "Ada", "phone" to listOf(mapOf("number" to "+1", "type" to "work")), "photo" to byteArrayOf(1, 2)))
        val data = ContactLoader.getContactData(resolver, ada)!!
        // The result is keyed by MIME type, and each value is a list of row maps keyed by column
        // name.
        val phone = (data[ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE] as List<Map<String, Any?>>).single()
        assertEquals("+1", phone["data1"])
        // data2 is compared through its string form, so the check holds whether it is stored as an
        // int or a long.
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK.toLong(), phone["data2"].toString().toLong())
        // The phone row's unused blob column comes back null.
        assertNull(phone["data15"])
        // Blobs come as Base64 text.
        assertEquals("AQI=", (data[ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE] as List<Map<String, Any?>>).single()["data15"])
        // Exactly three MIME types come back: phone, photo and one more kind created by the
        // insert.
        assertEquals(3, data.size)
        // A contact id that does not exist gives null.
        assertNull(ContactLoader.getContactData(resolver, "99"))
    }
}
