/*
 * Opens the system contact insert screen via ACTION_INSERT, optionally pre-filled with rows
 * converted from the Dart "contact" argument, and answers Dart with the new contact's ID or null.
 * attachToActivity must run first with a binding: it sets the request code and registers the
 * result listener, and without an activity dispatch answers with an error. dispatch keeps the Dart
 * result in pendingResult, and the companion's handleActivityResult routes the matching activity
 * result to deliverResult.
 */
package app.contacts

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import contacts.ContactsMethodHandler
import contacts.getMap
import contacts2.RawContactOperations
import converters.MapConverter
import model.Contact

/**
 * Launches the system contact insert UI via [Intent.ACTION_INSERT] and returns the created
 * contact ID string back to Dart, or null if cancelled.
 */
class InsertContactHandler(
    context: Context,
    executor: ExecutorService,
) : ContactsMethodHandler(context, executor) {
    var activityBinding: ActivityPluginBinding? = null
    var pendingResult: MethodChannel.Result? = null
    /**
     * Low 16 bits of this handler's identity hash, assigned in attachToActivity, so a hash of
     * 0x12345678 gives 0x5678; it stays 0 until then.
     */
    var requestCode: Int = 0

    override fun dispatch(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // A missing "contact" argument leaves contact null, and the insert screen then opens
        // blank.
        val contactMap =
            call
                .getMap("contact")
                ?.let { MapConverter.toStringMap(it) }
        val contact = contactMap?.let { Contact.fromMap(it) }

        val intent = Intent(Intent.ACTION_INSERT).apply { type = ContactsContract.Contacts.CONTENT_TYPE }

        if (contact != null) {
            val values = RawContactOperations.toContentValues(contact)
            // The DATA extra is attached only when conversion produced at least one row.
            if (values.isNotEmpty()) {
                intent.putParcelableArrayListExtra(
                    ContactsContract.Intents.Insert.DATA,
                    values,
                )
            }
        }

        val activity = activityBinding?.activity
        if (activity == null) {
            postError(result, "No activity available")
            return
        }

        // Stored before launching so deliverResult can find it when the insert screen returns.
        pendingResult = result
        mainHandler.post { launchInsertIntent(activity, intent, this) }
    }

    fun deliverResult(
        resultCode: Int,
        data: Intent?,
    ) {
        val pending = pendingResult ?: return
        // Clearing the field before answering makes a repeated callback a no-op, so Dart is
        // answered once per launch.
        pendingResult = null
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) {
            // parseId reads the URI's trailing numeric segment, so ".../contacts/42" yields "42".
            val id = ContentUris.parseId(uri).toString()
            postSuccess(pending, id)
        } else {
            // A cancel or a result without a URI answers null rather than an error.
            postSuccess(pending, null)
        }
    }

    fun attachToActivity(binding: ActivityPluginBinding?) {
        activityBinding = binding
        if (binding != null) {
            requestCode = System.identityHashCode(this) and 0xFFFF
            binding.addActivityResultListener { reqCode, resCode, data ->
                handleActivityResult(this, reqCode, resCode, data)
            }
        }
    }

    companion object {
        fun launchInsertIntent(
            activity: Activity,
            intent: Intent,
            handler: InsertContactHandler,
        ) {
            activity.startActivityForResult(intent, handler.requestCode)
        }

        fun handleActivityResult(
            handler: InsertContactHandler,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ): Boolean {
            // Returning false lets results for other request codes reach other listeners.
            if (requestCode == handler.requestCode) {
                handler.deliverResult(resultCode, data)
                return true
            }
            return false
        }
    }
}
