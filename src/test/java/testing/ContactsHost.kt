package testing

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.provider.ContactsContract
import app.contacts.channel.ContactsPlugin
import io.flutter.embedding.engine.HostMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import standin.ContactsProvider
import standin.SimPhonebookProvider

/** The contacts plug-in attached to the Flutter stand-in as the engine would, over the stand-in providers. */
class ContactsHost {
    val app: Context = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val binding = ActivityPluginBinding(activity)
    private val messenger = HostMessenger()

    init {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(SimPhonebookProvider::class.java, "icc")
        ContactsPlugin().apply {
            onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
            onAttachedToActivity(binding)
        }
    }

    /** Sends a call as Dart would and waits for its reply, unless [wait] is false. */
    fun call(method: String, arguments: Any? = null, wait: Boolean = true): Reply =
        Reply().also { messenger.invokeMethod("contacts", method, arguments, it) }.let { if (wait) it.await() else it }

    /** Waits for the activity a handler starts for a result (the start is posted from its executor). */
    fun startedForResult(): ShadowActivity.IntentForResult {
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(activity).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return shadowOf(activity).nextStartedActivityForResult
    }

    /** Inserts contacts through the channel and returns their ids. */
    @Suppress("UNCHECKED_CAST")
    fun insert(vararg contacts: Map<String, Any?>): List<String> =
        call("insertContacts", mapOf("contacts" to contacts.toList())).value as List<String>

    @Suppress("UNCHECKED_CAST")
    fun fetch(arguments: Map<String, Any?>): List<Map<String, Any?>> = call("fetchContacts", arguments).value as List<Map<String, Any?>>
}
