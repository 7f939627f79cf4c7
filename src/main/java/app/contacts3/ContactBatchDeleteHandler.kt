/*
 * Deletes the raw contacts of many contacts for one Flutter call. dispatch keeps only the string
 * ids, replies success at once if none remain, and otherwise hands them to
 * BatchOperations.forEachChunk, which passes chunks to deleteRawContacts. Any exception stops the
 * loop and is posted as an error, and chunks deleted before the failure stay deleted.
 */
package app.contacts3

import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import contacts.BatchOperations
import contacts.ContactsMethodHandler

class ContactBatchDeleteHandler(
    context: Context, executor: ExecutorService,
) : ContactsMethodHandler(context, executor) {

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        // The !! throws if the ids argument is missing, while non-string entries are dropped
        // silently.
        val idStrings = call.argument<Iterable<Any?>>("ids")!!.mapNotNull { it as? String }

        if (idStrings.isEmpty()) {
            postSuccess(result, null)
            return
        }

        val resolver = context.contentResolver

        try {
            BatchOperations.forEachChunk(idStrings) { batch ->
                deleteRawContacts(resolver = resolver, batch = batch)
            }

            postSuccess(result, null)
        } catch (e: Exception) {
            postError(result, "Failed to delete contacts: ${e.message}")
        }
    }

    companion object {
        private fun deleteRawContacts(
            resolver: ContentResolver, batch: List<String>,
        ) {
            // Uses one placeholder per id, so a batch of three gives CONTACT_ID IN (?,?,?) with
            // the ids bound as selection arguments.
            val selection =
                "${ContactsContract.RawContacts.CONTACT_ID} IN (${batch.joinToString(
                    ","
                ) { "?" }})"
            resolver.delete(
                ContactsContract.RawContacts.CONTENT_URI,
                selection,
                batch.toTypedArray()
            )
        }
    }

}
