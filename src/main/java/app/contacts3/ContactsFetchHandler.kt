/*
 * Reads contacts for a Flutter call and replies with them as a list of maps. The properties,
 * filter, account and limit arguments are read and passed unchanged to ContactLoader.getContacts.
 */
package app.contacts3

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import contacts.ContactsMethodHandler
import contacts.getInteger
import contacts.getMap
import contacts2.ContactLoader
import accounts.AccountKey

/**
 * Handler for fetching contacts from the device.
 */
class ContactsFetchHandler(context: Context, executor: ExecutorService) :
    ContactsMethodHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val propertiesList = call.argument<List<Any?>>("properties")
        // Non-string entries are ignored, and a missing properties list becomes an empty set.
        val properties = propertiesList?.mapNotNull { it as? String }?.toSet() ?: setOf()

        val filter = call.getMap("filter")

        val account = AccountKey.fromMap(call.getMap("account"))

        val limit = call.getInteger("limit")

        val contacts = ContactLoader.getContacts(
            contentResolver = context.contentResolver,
            properties = properties,
            filter = filter,
            accountFilter = account,
            limit = limit
        )

        val list = contacts.map { c -> c.toMap() }
        postSuccess(result, list)
    }
}
