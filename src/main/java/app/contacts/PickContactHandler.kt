/*
 * Opens the system contact picker via ACTION_PICK and answers Dart with the chosen contact's ID,
 * or null on cancel. attachToActivity must run first with a binding to set the request code and
 * register the listener. dispatch keeps the Dart result in pendingResult until that listener
 * passes a matching result to deliverResult.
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

/**
 * Launches the system contact picker via [Intent.ACTION_PICK] and returns the selected contact ID
 * back to Dart, or null if the user cancelled.
 */
class PickContactHandler(context: Context, executor: ExecutorService) : ContactsMethodHandler(context, executor) {

    var activityBinding: ActivityPluginBinding? = null
    var pendingResult: MethodChannel.Result? = null
    /**
     * Low 16 bits of the identity hash, set in attachToActivity; it is 0 before then.
     */
    var requestCode: Int = 0

    override fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val activity = activityBinding?.activity
        if (activity == null) {
            postError(result, "No activity available")
            return
        }

        // Saved before the picker starts so the listener can answer it later.
        pendingResult = result
        mainHandler.post {
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private fun deliverResult(resultCode: Int, data: Intent?) {
        val pending = pendingResult ?: return
        // Cleared before answering so a second callback finds nothing and returns.
        pendingResult = null

        // The !! is covered by the null check in the condition; a URI ending in 7 yields "7".
        val contactId = if (resultCode == Activity.RESULT_OK && data?.data != null) {
            ContentUris.parseId(data.data!!).toString()
        } else {
            null
        }
        postSuccess(pending, contactId)
    }

    fun attachToActivity(binding: ActivityPluginBinding?) {
        activityBinding = binding
        if (binding != null) {
            requestCode = System.identityHashCode(this) and 0xFFFF
            // Returning true only on a matching code leaves other results to other listeners.
            binding.addActivityResultListener { reqCode, resCode, data ->
                if (reqCode == requestCode) {
                    deliverResult(resCode, data)
                    true
                } else {
                    false
                }
            }
        }
    }
}
