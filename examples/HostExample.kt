package examples

import accounts.AccountKey
import android.accounts.Account
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.util.Base64
import app.contacts.channel.ContactsPlugin
import app.contacts4.ContactGroupManager
import contacts2.RawContactOperations
import headphones.HeadphonesPlugin
import io.flutter.embedding.engine.HostMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import model.Contact
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import standin.ContactsProvider
import standin.SimPhonebookProvider

/**
 * Plays Flutter's part: attaches the plug-ins to the messenger as the engine would, then runs the steps
 * of the JSON file given as input and prints every reply and event, one JSON line each. A step is a
 * method call `{channel, method, arguments}`, or plays the rest of the host:
 * `{listen: channel}`, `{cancel: channel}`, `{device: "wired"|"bluetooth", connected: bool}`,
 * `{activityResult: {resultCode, data}}` (answers the pending startActivityForResult),
 * `{seed: {sim, profile, groups, defaultAccount}}` (what the device itself holds, put into the stand-in
 * providers; a group may list its member contact ids). Bytes are written and printed as `{"base64": "..."}`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val messenger = HostMessenger()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val activityBinding = ActivityPluginBinding(activity)
    private val devices = mutableMapOf<String, AudioDeviceInfo>()

    @Test
    fun run() {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(SimPhonebookProvider::class.java, "icc")
        val plugins: List<FlutterPlugin> = listOf(HeadphonesPlugin(), ContactsPlugin())
        val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
        plugins.forEach { plugin ->
            plugin.onAttachedToEngine(binding)
            (plugin as? ActivityAware)?.onAttachedToActivity(activityBinding)
        }
        val steps = JSONArray(File(System.getProperty("example.input")!!).readText())
        for (i in 0 until steps.length()) step(steps.getJSONObject(i))
        plugins.forEach { it.onDetachedFromEngine(binding) }
    }

    private fun step(step: JSONObject) {
        when {
            step.has("method") -> call(step.getString("channel"), step.getString("method"), plain(step.opt("arguments")))
            step.has("listen") -> {
                val channel = step.getString("listen")
                messenger.listen(channel, null) { event -> print("event", JSONObject().put("channel", channel).put("value", wrap(event))) }
            }
            step.has("cancel") -> messenger.cancel(step.getString("cancel"), null)
            step.has("device") -> device(step.getString("device"), step.getBoolean("connected"))
            step.has("activityResult") -> activityResult(step.getJSONObject("activityResult"))
            step.has("seed") -> seed(step.getJSONObject("seed"))
            else -> throw IllegalArgumentException("Unknown step $step")
        }
        idle()
    }

    /**
     * Sends one method call and waits until its reply has come back on the main looper, or until the
     * plug-in has started an activity for a result (the reply then follows that activity's result).
     */
    private fun call(channel: String, method: String, arguments: Any?) {
        fun head() = JSONObject().put("channel", channel).put("method", method)
        var done = false
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { done = true; print("reply", head().put("success", wrap(result))) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                done = true; print("reply", head().put("error", errorCode).put("message", errorMessage))
            }
            override fun notImplemented() { done = true; print("reply", head().put("notImplemented", true)) }
        })
        val end = System.currentTimeMillis() + 20_000
        while (!done && shadowOf(activity).peekNextStartedActivityForResult() == null) {
            if (System.currentTimeMillis() > end) return print("reply", head().put("timeout", true))
            idle(); Thread.sleep(5)
        }
    }

    /** Plugs an output device in or out, as the audio system reports it. */
    private fun device(kind: String, connected: Boolean) {
        val manager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audio = shadowOf(manager)
        val type = if (kind == "bluetooth") AudioDeviceInfo.TYPE_BLUETOOTH_A2DP else AudioDeviceInfo.TYPE_WIRED_HEADSET
        if (kind == "bluetooth") manager.isBluetoothA2dpOn = connected else manager.isWiredHeadsetOn = connected
        if (connected) {
            val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
            devices[kind] = info
            audio.addOutputDevice(info, true)
        } else {
            devices.remove(kind)?.let { audio.removeOutputDevice(it, true) }
        }
    }

    /** Answers the activity a plug-in started for a result, as the user would in that screen. */
    private fun activityResult(answer: JSONObject) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return print("activityResult", JSONObject().put("pending", false))
        print("startedActivity", JSONObject().put("action", started.intent.action).put("type", started.intent.type)
            .put("extras", wrap(started.intent.extras?.let { extras -> extras.keySet().associateWith { extras.get(it) } })))
        val data = answer.optString("data").takeIf { it.isNotEmpty() }?.let { Intent().setData(Uri.parse(it)) }
        activityBinding.onActivityResult(started.requestCode, answer.optInt("resultCode", Activity.RESULT_CANCELED), data)
    }

    /** Puts into the stand-in providers what the device holds: SIM rows, the owner's profile, groups. */
    private fun seed(seed: JSONObject) {
        val resolver = app.contentResolver
        seed.optJSONArray("sim")?.let { sim ->
            for (i in 0 until sim.length()) resolver.insert(Uri.parse("content://icc/adn"), ContentValues().apply {
                put("name", sim.getJSONObject(i).optString("name")); put("number", sim.getJSONObject(i).optString("number"))
            })
        }
        seed.optJSONObject("profile")?.let { profile ->
            val rawId = ContentUris.parseId(resolver.insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, ContentValues())!!)
            RawContactOperations.toContentValues(Contact.fromMap(plain(profile) as Map<*, *>)).forEach {
                resolver.insert(ContactsContract.Data.CONTENT_URI, it.apply { put(ContactsContract.Data.RAW_CONTACT_ID, rawId) })
            }
        }
        val groups = JSONArray()
        seed.optJSONArray("groups")?.let { list ->
            for (i in 0 until list.length()) {
                val group = list.getJSONObject(i)
                val account = AccountKey.fromMap(plain(group.optJSONObject("account")) as Map<*, *>?)
                val uri = resolver.insert(ContactsContract.Groups.CONTENT_URI, ContentValues().apply {
                    put(ContactsContract.Groups.TITLE, group.getString("title"))
                    put(ContactsContract.Groups.ACCOUNT_TYPE, account?.type); put(ContactsContract.Groups.ACCOUNT_NAME, account?.name)
                })!!
                val id = ContentUris.parseId(uri).toString()
                group.optJSONArray("members")?.let { ContactGroupManager.addContactsToGroup(resolver, id, plain(it) as List<String>) }
                groups.put(JSONObject().put("id", id).put("title", group.getString("title")))
            }
        }
        AccountKey.fromMap(plain(seed.optJSONObject("defaultAccount")) as Map<*, *>?)?.let {
            ContactsContract.Settings.setDefaultAccount(resolver, Account(it.name, it.type))
        }
        print("seeded", JSONObject().put("groups", groups))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun print(kind: String, body: JSONObject) = println(JSONObject().put(kind, body))

    companion object {
        /** JSON input as Dart's codec hands it over: maps, lists, strings, ints, doubles, booleans. */
        fun plain(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> if (value.has("base64")) Base64.decode(value.getString("base64"), Base64.DEFAULT)
                else value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            else -> value
        }

        fun wrap(value: Any?): Any? = when (value) {
            is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), wrap(v)) } }
            is Iterable<*> -> JSONArray(value.map(::wrap))
            is Array<*> -> JSONArray(value.map(::wrap))
            is ByteArray -> JSONObject().put("base64", Base64.encodeToString(value, Base64.NO_WRAP))
            is ContentValues -> wrap(value.keySet().associateWith { value.get(it) })
            else -> JSONObject.wrap(value)
        }
    }
}
