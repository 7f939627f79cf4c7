/*
 * Answers a Flutter method call with the profile contact as a map, loaded through
 * ContactLoader.getProfile using the requested properties and passed to the inherited postSuccess.
 */
package mediastore

import android.content.Context
import contacts.ContactsMethodHandler
import contacts2.ContactLoader
import contacts2.ContactQueryHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class AudioQueryHandler(context: Context, executorService: ExecutorService) :
    ContactsMethodHandler(context, executorService) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val rawKeys = call.argument<List<Any?>>("properties")
        // Non-string entries are dropped; a missing list means every supported property, while an
        // empty list stays empty.
        val requestedKeys = rawKeys?.mapNotNull { it as? String }?.toSet()
        val allowed = requestedKeys ?: ContactQueryHelper.supportedProperties
        val contact = ContactLoader.getProfile(context.contentResolver, allowed)
        postSuccess(result, contact?.toMap())
    }
}
