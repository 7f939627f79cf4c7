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
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.test.platform.app.InstrumentationRegistry
import app.contacts.channel.ContactsPlugin
import app.contacts4.ContactGroupManager
import com.lorvavio.call.calling.CallingPlugin
import com.lorvavio.call.calling.socket.SocketManager
import contacts2.RawContactOperations
import headphones.HeadphonesPlugin
import io.flutter.embedding.engine.HostMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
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
import org.robolectric.shadows.ShadowToast
import standin.CallServer
import standin.ContactsProvider
import standin.SimPhonebookProvider
import testing.Screens

/**
 * Plays Flutter's part: attaches the plug-ins to the messenger as the engine would, then runs the steps
 * of the JSON file given as input and prints every reply and event, one JSON line each. A step's "app"
 * names the app instance it runs in (each has its own engine and screens; default "main"). A step is a
 * method call `{channel, method, arguments}` ("${server}" in an argument is the call server stand-in,
 * started on first use), or plays the rest of the host: `{click: viewId}` or `{clickTile: name}` on the
 * app's screen, `{back: true}` (a back press through the top screen's dispatcher), `{home: true}` (the
 * user leaving the top screen), `{wait: ms}` (then every app's screen is printed: whether it is in
 * picture-in-picture, the ids of the views shown, with their text, and the last toast), `{join: userId}`
 * (Dart's own connection to the call server, whose call_incoming events are printed),
 * `{listen: channel}`, `{cancel: channel}`, `{device: "wired"|"bluetooth", connected: bool}`,
 * `{activityResult: {resultCode, data}}` (answers the pending startActivityForResult),
 * `{seed: {sim, profile, groups, defaultAccount}}` (what the device itself holds, put into the stand-in
 * providers; a group may list its member contact ids). Bytes are written and printed as `{"base64": "..."}`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val devices = mutableMapOf<String, AudioDeviceInfo>()
    private val instances = linkedMapOf<String, AppInstance>()
    private var server: CallServer? = null

    private val screens by lazy { Screens(app as android.app.Application) }

    /** One app: its engine, a messenger with the plug-ins attached. */
    private inner class AppInstance(val name: String) {
        val messenger = HostMessenger()
        val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val activityBinding = ActivityPluginBinding(activity)

        init {
            val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
            listOf(HeadphonesPlugin(), ContactsPlugin(), CallingPlugin()).forEach { plugin ->
                plugin.onAttachedToEngine(binding)
                (plugin as? ActivityAware)?.onAttachedToActivity(activityBinding)
            }
        }
    }

    private lateinit var current: AppInstance
    private val messenger get() = current.messenger
    private val activity get() = current.activity
    private val activityBinding get() = current.activityBinding

    @Test
    fun run() {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(SimPhonebookProvider::class.java, "icc")
        val steps = JSONArray(File(System.getProperty("example.input")!!).readText())
        try {
            for (i in 0 until steps.length()) {
                val step = steps.getJSONObject(i)
                val name = step.optString("app", "main")
                current = instances.getOrPut(name) { AppInstance(name) }
                step(step)
                screens.launch(name)
            }
        } finally {
            server?.stop()
        }
    }

    private fun step(step: JSONObject) {
        when {
            step.has("method") -> call(step.getString("channel"), step.getString("method"), plain(withServer(step.opt("arguments"))))
            step.has("click") -> topScreen()!!.findViewById<View>(id(step.getString("click"))).performClick()
            step.has("clickTile") -> tiles(topScreen()!!).first { tileName(it) == step.getString("clickTile") }.performClick()
            step.has("back") -> topScreen()!!.let { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed(); pipShown(it) }
            step.has("home") -> topScreen()!!.let { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it); pipShown(it) }
            step.has("wait") -> { waitFor(step.getLong("wait")); printScreens() }
            step.has("join") -> join(step.getString("join"))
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

    /** Replaces "${server}" with the call server stand-in's URL, starting it on first use. */
    private fun withServer(arguments: Any?): Any? {
        val text = arguments?.toString() ?: return arguments
        if (!text.contains("\${server}")) return arguments
        val url = (server ?: CallServer.start().also { server = it }).url
        return JSONObject(text.replace("\${server}", url))
    }

    /** Plays the Dart side's socket: it joins the call server as the user and prints the calls coming in. */
    private fun join(userId: String) {
        val socket = SocketManager((withServer(JSONObject().put("url", "\${server}")) as JSONObject).getString("url"))
        val instance = current
        socket.connect(userId = userId, onConnected = {
            socket.onIncomingCall { print("socketEvent", JSONObject().put("app", instance.name).put("event", "call_incoming").put("data", it)) }
        })
        waitFor(500)
    }

    /** Runs the main looper for a while, as socket and timer callbacks come in. */
    private fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves with real time, so delayed posts and timers come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            screens.launch(current.name)
            Thread.sleep(20)
        }
    }

    private fun topScreen(): Activity? = screens.top(current.name)

    /** A screen that went into picture-in-picture is told so, as the system does (Robolectric does not). */
    private fun pipShown(screen: Activity) {
        if (screen.isInPictureInPictureMode) screen.onPictureInPictureModeChanged(true, screen.resources.configuration)
    }

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    private fun tiles(screen: Activity): List<View> = screen.findViewById<ViewGroup>(id("gridParticipants")).let { grid -> (0 until grid.childCount).map(grid::getChildAt) }

    private fun tileName(tile: View): String =
        listOf("tvTileName", "tvTileName_show").map { tile.findViewById<TextView>(id(it)) }.firstOrNull { it.isShown }?.text.toString()

    /** Each app's top screen: the ids of the views it shows (text for text views), and the last toast. */
    private fun printScreens() {
        val shownScreens = JSONObject()
        for (name in instances.keys) {
            val screen = screens.top(name)
            val shown = JSONObject()
            fun visit(view: View) {
                if (!view.isShown) return
                if (view.id != View.NO_ID && view.id != android.R.id.content && view.id > 0x7f000000) {
                    val key = app.resources.getResourceEntryName(view.id)
                    val value: Any = if (view is TextView) view.text.toString() else true
                    if (shown.has(key)) shown.put(key, (shown.get(key) as? JSONArray ?: JSONArray().put(shown.get(key))).put(value)) else shown.put(key, value)
                }
                if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
            }
            screen?.window?.decorView?.let(::visit)
            shownScreens.put(name, JSONObject().put("screen", screen?.javaClass?.simpleName ?: JSONObject.NULL)
                .put("pip", screen?.isInPictureInPictureMode ?: false).put("shown", shown))
        }
        print("screens", shownScreens.put("toast", ShadowToast.getTextOfLatestToast() ?: JSONObject.NULL))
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
