package app.contacts3

import accounts.AccountKey
import android.content.Context
import contacts.ContactsMethodHandler
import contacts.getMap
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import contacts2.ContactLoader

/**
 * Retrieves a single contact by ID with optional property filtering.
 */
class GetContactHandler(
    context: Context,
    executor: ExecutorService
) : ContactsMethodHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        // A missing "id" argument throws here rather than posting an error.
        val id = call.argument<String>("id")!!
        // Non-string entries are dropped, and an absent list becomes an empty set.
        val properties = call.argument<List<*>>("properties")
            ?.filterIsInstance<String>()
            ?.toSet()
            ?: emptySet()
        val account = AccountKey.fromMap(call.getMap("account"))
        // Dart sends small ints as Int and large ones as Long; both are taken, other entries are
        // dropped. An absent list stays null rather than becoming empty.
        val preFetchedRawContactIds = call.argument<List<*>>("rawContactIds")
            ?.filterIsInstance<Number>()?.map { it.toLong() }
        val lookup = call.argument<Boolean>("lookup") ?: false

        val resolver = context.contentResolver
        val contact = ContactLoader.getContactById(
            resolver, id, properties, account,
            preFetchedRawContactIds, lookup
        )

        // A contact the loader cannot find is reported as an error, not as a null success.
        if (contact != null) {
            postSuccess(result, contact.toMap())
        } else {
            postError(result, "Contact with ID $id not found")
        }
    }
}
