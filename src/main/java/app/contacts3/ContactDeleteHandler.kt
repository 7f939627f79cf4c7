/*
 * Deletes the contact whose id is given, through the Contacts content URI with that id appended,
 * and then replies success with null, whatever row count delete returns.
 */
package app.contacts3

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import contacts.ContactsMethodHandler

class ContactDeleteHandler(context: Context, executor: ExecutorService) :
    ContactsMethodHandler(context, executor) {
    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        // Throws if the id argument is missing.
        val contactId = call.argument<String>("id")!!
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
        context.contentResolver.delete(uri, null, null)
        postSuccess(result, null)
    }
}
