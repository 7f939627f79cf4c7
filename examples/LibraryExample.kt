package examples

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.google.android.gms.auth.blockstore.restorecredential.RestoreCredential
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.otaliastudios.transcoder.common.TrackStatus
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.sink.DataSink
import com.otaliastudios.transcoder.source.DataSource
import contacts.BatchOperations
import contacts2.ContactLoader
import contacts2.RawContactOperations
import credentials.restore.RestoreCredentialHandler
import exceptions.CreateCredentialException
import model.Contact
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreateRestoreCredentialRequest
import androidx.credentials.CreateRestoreCredentialResponse
import androidx.credentials.CredentialManagerCallback
import accounts.AccountKey
import android.content.ContentUris
import android.provider.ContactsContract
import app.back.BackEventInfo
import app.back.BackHandlerOwner
import app.back.PriorityBackHandler
import app.back.ViewTagKeys
import app.back.setBackHandler
import app.contacts4.ContactGroupManager
import app.layout.ActivityLayoutTracker
import app.media.MediaWriter
import app.media.ReaderData
import app.media.ReaderInterpolator
import app.media.WriterData
import app.random.ThreadLocalRandomSource
import app.sync.RunOnce
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedDispatcher
import android.window.WindowOnBackInvokedDispatcher
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import math.MathUtils
import pipeline.State
import preferences.PreferenceKeys
import preferences.edit
import ringtone.RingtoneMetadata
import room.callback.DatabaseCallback
import standin.AudioMediaProvider
import standin.ContactsProvider

/**
 * Calls each library part with the input of the JSON file given and prints the results, one JSON line
 * each. Sections: "ringtones", "preferences", "media", "database", "credential", "contactGroups", "layout",
 * "math", "random", "runOnce", "back".
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The path comes from the example.input system property. A missing property fails the !!
        // before any section runs. Unlike HostExample's input, the file must hold one JSON object
        // rather than an array of steps.
        val input = JSONObject(File(System.getProperty("example.input")!!).readText())
        // Sections always run in this order, whatever their order in the file. A section that is
        // absent, or whose value has the wrong JSON type, makes opt return null and is skipped.
        input.optJSONArray("ringtones")?.let(::ringtones)
        input.optJSONArray("preferences")?.let(::preferences)
        input.optJSONObject("media")?.let(::media)
        input.optJSONObject("database")?.let(::database)
        input.optJSONObject("credential")?.let(::credential)
        input.optJSONObject("contactGroups")?.let(::contactGroups)
        input.optJSONObject("layout")?.let(::layout)
        input.optJSONObject("math")?.let(::math)
        input.optJSONArray("random")?.let(::random)
        input.optJSONObject("runOnce")?.let(::runOnce)
        input.optJSONObject("back")?.let(::back)
    }

    /** Each sound becomes a row of the media provider stand-in; its metadata and category are printed. */
    private fun ringtones(sounds: JSONArray) {
        Robolectric.setupContentProvider(AudioMediaProvider::class.java, "media")
        for (i in 0 until sounds.length()) {
            val sound = sounds.getJSONObject(i)
            val row = ContentValues()
            // JSON numbers become long columns, so 2.7 is truncated to 2, and every other value
            // becomes a string column, so true is stored as "true". The "type" key stays out of
            // the row and goes to extractMetadata instead. For example,
            // {"title":"Bell","duration":1200,"type":"alarm"} stores title "Bell" and duration
            // 1200.
            sound.keys().forEach { key ->
                when (val value = sound.get(key)) {
                    is Number -> row.put(key, value.toLong())
                    else -> if (key != "type") row.put(key, value.toString())
                }
            }
            // The insert must return a row URI; a null result stops the section at the !!.
            val uri: Uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row)!!
            // The category may be null. It is printed as JSON null, and categoryToCode is still
            // called with that null.
            val category = RingtoneMetadata.getRingtoneCategory(app, uri)
            print("ringtone", JSONObject()
                .put("metadata", JSONObject(RingtoneMetadata.extractMetadata(app, uri, sound.optString("title"), sound.optString("type"), true).toMap()))
                .put("category", category ?: JSONObject.NULL)
                .put("code", RingtoneMetadata.categoryToCode(category)))
        }
    }

    /** Writes each {key, type, value} to a file-backed DataStore, then reads them back from a new one. */
    private fun preferences(entries: JSONArray) {
        // createTempFile only reserves a unique path. The file is deleted at once, so the first
        // store starts with no file at that path.
        val file = File.createTempFile("example", ".preferences_pb").apply { delete() }
        // Each call builds a fresh DataStore over the same file, in a scope with its own
        // SupervisorJob. It cancels and joins that job once the block returns, so the first store
        // is shut down before the second one opens the file. The second store therefore reads what
        // was written to disk.
        fun <T> store(block: suspend (androidx.datastore.core.DataStore<Preferences>) -> T): T = runBlocking {
            val job = SupervisorJob()
            try { block(PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) { file }) } finally { job.cancelAndJoin() }
        }
        // All entries are set inside a single edit, so they are written together.
        store { data ->
            data.edit { prefs ->
                for (i in 0 until entries.length()) {
                    val e = entries.getJSONObject(i)
                    val name = e.getString("key")
                    // An unknown type string is skipped without error. "bytes" stores the UTF-8
                    // bytes of the value text, and "float" narrows the JSON double to a Float.
                    when (e.getString("type")) {
                        "boolean" -> prefs[PreferenceKeys.booleanKey(name)] = e.getBoolean("value")
                        "bytes" -> prefs[PreferenceKeys.bytesKey(name)] = e.getString("value").toByteArray()
                        "double" -> prefs[PreferenceKeys.doubleKey(name)] = e.getDouble("value")
                        "float" -> prefs[PreferenceKeys.floatKey(name)] = e.getDouble("value").toFloat()
                        "int" -> prefs[PreferenceKeys.intKey(name)] = e.getInt("value")
                        "long" -> prefs[PreferenceKeys.longKey(name)] = e.getLong("value")
                        "string" -> prefs[PreferenceKeys.stringKey(name)] = e.getString("value")
                        "stringSet" -> prefs[PreferenceKeys.stringSetKey(name)] = HostExample.plain(e.getJSONArray("value")).let { (it as List<*>).map(Any?::toString).toSet() }
                    }
                }
            }
        }
        // The values come from the second store, and so from the file, not from the first store's
        // memory.
        val read = store { it.data.first() }
        // Byte arrays are printed back as text decoded from UTF-8; every other value goes through
        // HostExample.wrap. Only the key names appear in the output.
        print("preferences", JSONObject(read.asMap().entries.associate { (k, v) ->
            k.name to if (v is ByteArray) String(v) else HostExample.wrap(v)
        }))
    }

    /**
     * Writes each buffer of {"buffers": [{size, timeUs, flags}]} to a printing sink through MediaWriter
     * (the last one ends the stream), then rewrites chunk times through ReaderInterpolator at "speed".
     */
    private fun media(media: JSONObject) {
        // The name must match a TrackType constant exactly, such as "AUDIO"; any other name makes
        // valueOf throw.
        val track = TrackType.valueOf(media.optString("track", "AUDIO"))
        // Only format changes and buffer writes are printed. The other sink calls are accepted and
        // do nothing, so MediaWriter runs without a real muxer.
        val sink = object : DataSink {
            // endOfStream tests the end-of-stream bit of the flags. Flags 4 print true; flags 1
            // print false.
            override fun writeTrack(track: TrackType, buffer: ByteBuffer, info: MediaCodec.BufferInfo) = print("sinkWrite", JSONObject()
                .put("track", track).put("offset", info.offset).put("size", info.size).put("timeUs", info.presentationTimeUs)
                .put("flags", info.flags).put("endOfStream", info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0))
            override fun setTrackFormat(track: TrackType, format: MediaFormat) =
                print("sinkFormat", JSONObject().put("track", track).put("mime", format.getString(MediaFormat.KEY_MIME)))
            override fun setTrackStatus(track: TrackType, status: TrackStatus) {}
            override fun setOrientation(orientation: Int) {}
            override fun setLocation(latitude: Double, longitude: Double) {}
            override fun stop() {}
            override fun release() {}
        }
        val writer = MediaWriter(sink, track)
        // The format reaches the writer's channel before any buffer is processed. The mime
        // defaults to AAC audio.
        writer.channel.onFormatChanged(MediaFormat().apply { setString(MediaFormat.KEY_MIME, media.optString("mime", "audio/mp4a-latm")) })
        val buffers = media.getJSONArray("buffers")
        for (i in 0 until buffers.length()) {
            val b = buffers.getJSONObject(i)
            // Each buffer holds size zeroed bytes, and flags default to 0. The release callback
            // prints the buffer's index when MediaWriter hands the buffer back.
            val data = WriterData(ByteBuffer.allocate(b.getInt("size")), b.getLong("timeUs"), b.optInt("flags")) { print("released", JSONObject().put("buffer", i)) }
            val last = i == buffers.length() - 1
            // Only the last buffer is wrapped as State.Done and passed with true. With three
            // buffers, indexes 0 and 1 go as Continue and index 2 as Done.
            val state = writer.process(if (last) State.Done(data) else State.Continue(data), last)
            print("writerState", JSONObject().put("buffer", i).put("done", state is State.Done))
        }
        val speed = media.optDouble("speed", 1.0)
        // The lambda ignores the track and divides the time as a double, then truncates it. At
        // speed 2.0, 1000000 becomes 500000; at speed 3.0, 1000 becomes 333.
        val interpolator = ReaderInterpolator(track) { _, timeUs -> (timeUs / speed).toLong() }
        for (i in 0 until buffers.length()) {
            // Each chunk starts from its buffer's original timeUs, and the interpolator changes
            // the chunk in place. What gets printed is the time left in the chunk afterwards.
            val chunk = DataSource.Chunk().also { it.timeUs = buffers.getJSONObject(i).getLong("timeUs") }
            interpolator.process(State.Continue(ReaderData(chunk, i)), false)
            print("interpolated", JSONObject().put("chunk", i).put("timeUs", chunk.timeUs))
        }
    }

    /** Opens a database through androidx.sqlite's framework helper; its creation runs "create". */
    private fun database(database: JSONObject) {
        // The framework callback below forwards to this one, so "create" runs only when the
        // database file is new.
        val callback = object : DatabaseCallback {
            override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL(database.getString("create"))
        }
        val config = SupportSQLiteOpenHelper.Configuration.builder(app).name(database.getString("name"))
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) = callback.onCreate(db)
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build()
        val tables = JSONArray()
        // Opening writableDatabase is what triggers creation. use closes the helper after the
        // query.
        FrameworkSQLiteOpenHelperFactory().create(config).use { helper ->
            helper.writableDatabase.query("SELECT sql FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')").use {
                while (it.moveToNext()) tables.put(it.getString(0))
            }
        }
        print("database", JSONObject().put("name", database.getString("name")).put("tables", tables))
    }

    /**
     * Creates a restore credential for "requestJson" through Play services' stand-in, then once for each
     * of "failures": a Play services status code, or a text for a failure that is not an API exception.
     */
    private fun credential(credential: JSONObject) {
        val handler = RestoreCredentialHandler(app)
        val callback = object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
            override fun onResult(result: CreateCredentialResponse) =
                print("credentialCreated", JSONObject().put("responseJson", (result as CreateRestoreCredentialResponse).responseJson))
            override fun onError(e: CreateCredentialException) =
                print("credentialError", JSONObject().put("class", e.javaClass.simpleName).put("type", e.type).put("message", e.errorMessage))
        }
        val failures = credential.optJSONArray("failures") ?: JSONArray()
        // Starting at -1 gives one pass with no failure set, so the success path always comes
        // first. With failures [8, "boom"] there are three passes: success, then an ApiException
        // with status 8, then IllegalStateException("boom").
        for (i in -1 until failures.length()) {
            RestoreCredential.failure = if (i < 0) null else when (val f = failures.get(i)) {
                is Int -> ApiException(Status(f, "status $f"))
                else -> IllegalStateException(f.toString())
            }
            // The executor runs each task at once on the calling thread. The main looper is then
            // drained, so anything posted there also prints before the next pass.
            handler.executeRestore(CreateRestoreCredentialRequest(credential.getString("requestJson")), callback, { it.run() }, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        RestoreCredential.failure = null
    }

    /**
     * Inserts "contacts" (those marked "elsewhere" in another account) and "groups" into the contacts
     * provider stand-in, then, through ContactGroupManager, adds the contacts at the "add" indexes to
     * the first group, lists the groups, finds one, reads a contact's groups and removes the "remove"
     * indexes; each failure is printed. Last, the raw data rows of the first contact.
     */
    private fun contactGroups(input: JSONObject) {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        val resolver = app.contentResolver
        // The account is required; a null from AccountKey.fromMap stops the section at the !!.
        val account = AccountKey.fromMap(HostExample.plain(input.getJSONObject("account")) as Map<*, *>)!!
        val contacts = input.getJSONArray("contacts")
        val ids = (0 until contacts.length()).map { i ->
            val map = HostExample.plain(contacts.getJSONObject(i)) as Map<*, *>
            // A contact whose map has "elsewhere" set to true is inserted with a null account;
            // every other contact goes under the input account.
            val ops = RawContactOperations.buildInsertOperations(Contact.fromMap(map), account.takeIf { map["elsewhere"] != true })
            // The first batch result is taken as the raw contact's URI, so the insert operations
            // must put the raw contact first.
            val rawId = ContentUris.parseId(BatchOperations.applyInChunksForResults(resolver, ContactsContract.AUTHORITY, ops)[0].uri!!)
            // Each raw id is turned into its aggregate contact id. Those ids are what is printed
            // and passed to ContactGroupManager.
            resolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts.CONTACT_ID), "_id = ?", arrayOf("$rawId"), null)!!
                .use { it.moveToFirst(); it.getString(0) }
        }
        print("contactsInserted", JSONArray(ids))
        val groups = input.getJSONArray("groups")
        // Every group is created under the input account. Its printed id is the row id taken from
        // the returned URI.
        val groupIds = (0 until groups.length()).map { i ->
            ContentUris.parseId(resolver.insert(ContactsContract.Groups.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Groups.TITLE, groups.getString(i))
                put(ContactsContract.Groups.ACCOUNT_TYPE, account.type); put(ContactsContract.Groups.ACCOUNT_NAME, account.name)
            })!!).toString()
        }
        // Positions map into ids, so "add": [0, 2] means the first and third contacts inserted.
        // indexes("add") runs inside an attempt; indexes("remove") does not.
        fun indexes(key: String) = (HostExample.plain(input.getJSONArray(key)) as List<*>).map { ids[(it as Number).toInt()] }
        fun groupsJson(list: List<groups.ContactGroupInfo>) = JSONArray(list.map { JSONObject().put("id", it.id).put("title", it.title).put("members", it.memberCount ?: JSONObject.NULL) })
        // attempt prints the failure and carries on. An exception from a call made outside attempt
        // ends the section.
        fun attempt(what: String, block: () -> Unit) = runCatching(block).onFailure { print("groupError", JSONObject().put("call", what).put("message", it.message)) }

        attempt("addContactsToGroup") { ContactGroupManager.addContactsToGroup(resolver, groupIds[0], indexes("add")) }
        // The first listing is limited to the input account; the later one passes null for the
        // accounts.
        print("groups", groupsJson(ContactGroupManager.listGroupsForAccounts(resolver, listOf(account), true)))
        print("foundGroup", groupsJson(listOfNotNull(ContactGroupManager.findGroup(resolver, groupIds[0], true))))
        print("groupsOfContact", JSONObject().put("contact", ids[0]).put("groups", groupsJson(ContactGroupManager.getGroupsForContact(resolver, ids[0]))))
        ContactGroupManager.removeContactsFromGroup(resolver, groupIds[0], indexes("remove"))
        print("groupsAfterRemove", groupsJson(ContactGroupManager.listGroupsForAccounts(resolver, null, true)))
        // Both of these adds go through attempt, so a rejected add prints a groupError and the
        // section continues to contactData.
        attempt("addContactsToGroup(missing group)") { ContactGroupManager.addContactsToGroup(resolver, "999", ids.take(1)) }
        // takeLast(1) is the last contact inserted. If that contact is marked "elsewhere", it has
        // no account while the group has one.
        attempt("addContactsToGroup(other account)") { ContactGroupManager.addContactsToGroup(resolver, groupIds[0], ids.takeLast(1)) }
        print("contactData", JSONObject().put("contact", ids[0]).put("rows", HostExample.wrap(ContactLoader.getContactData(resolver, ids[0]))))
    }

    /**
     * Adds one listener for an activity's window layout "adds" times (repeats are ignored), on an
     * executor of its own; prints each layout it receives and on which thread, then removes it.
     */
    private fun layout(layout: JSONObject) {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val tracker = ActivityLayoutTracker(WindowInfoTracker.getOrCreate(activity))
        // A single named thread, so the printed thread name shows which thread delivered each
        // layout.
        val executor = Executors.newSingleThreadExecutor { Thread(it, "layout-listener") }
        // Only the first delivery counts the latch down. The await gives up after five seconds and
        // the section continues either way.
        val received = CountDownLatch(1)
        val consumer = Consumer<WindowLayoutInfo?> { info ->
            received.countDown()
            print("layoutInfo", JSONObject().put("thread", Thread.currentThread().name)
                .put("displayFeatures", JSONArray(info?.displayFeatures.orEmpty().map { it.toString() })))
        }
        repeat(layout.optInt("adds", 1)) { tracker.addListener(activity, executor, consumer) }
        received.await(5, TimeUnit.SECONDS)
        // An empty task is submitted and awaited. The executor runs tasks in order, so any
        // delivery already queued has printed before the listener is removed.
        executor.submit {}.get()
        tracker.removeListener(consumer)
        executor.shutdown()
        print("layoutListenerRemoved", JSONObject().put("activity", activity.javaClass.simpleName))
    }

    /** signum of each long, logBase of each [x, b] pair and roundToInt of each value ("NaN" too), each error printed. */
    private fun math(math: JSONObject) {
        // JSON cannot hold NaN or infinities, so those are printed as text such as "NaN"; finite
        // results stay numbers.
        fun number(d: Double): Any = if (d.isFinite()) d else d.toString()
        val signs = math.optJSONArray("signum") ?: JSONArray()
        for (i in 0 until signs.length()) print("signum", JSONObject().put("x", signs.getLong(i)).put("result", MathUtils.signum(signs.getLong(i))))
        val logs = math.optJSONArray("logBase") ?: JSONArray()
        for (i in 0 until logs.length()) {
            // Each pair is [x, b]. A pair with fewer than two entries throws from getDouble.
            val (x, b) = logs.getJSONArray(i).let { it.getDouble(0) to it.getDouble(1) }
            print("logBase", JSONObject().put("x", x).put("b", b).put("result", number(MathUtils.logBase(x, b))))
        }
        val rounds = math.optJSONArray("roundToInt") ?: JSONArray()
        for (i in 0 until rounds.length()) {
            // The raw input value is printed as given. A "NaN" string is parsed by getDouble into
            // Double.NaN before roundToInt sees it.
            val line = JSONObject().put("value", rounds.get(i))
            // A thrown exception is printed under "error" in place of a result, and the loop goes
            // on to the next value.
            runCatching { MathUtils.roundToInt(rounds.getDouble(i)) }
                .onSuccess { line.put("result", it) }.onFailure { line.put("error", it.toString()) }
            print("roundToInt", line)
        }
    }

    /** For each {from, until, draws}: the smallest and largest of the draws, or the error the range gives. */
    private fun random(ranges: JSONArray) {
        // One source serves every range.
        val source = ThreadLocalRandomSource()
        for (i in 0 until ranges.length()) {
            val range = ranges.getJSONObject(i)
            val (from, until) = range.getInt("from") to range.getInt("until")
            val line = JSONObject().put("from", from).put("until", until)
            // draws defaults to 1. Any exception thrown while drawing is printed as error text
            // instead of the summary.
            runCatching { List(range.optInt("draws", 1)) { source.nextInt(from, until) } }
                .onSuccess { line.put("draws", it.size).put("smallest", it.min()).put("largest", it.max()) }
                .onFailure { line.put("error", it.toString()) }
            print("random", line)
        }
    }

    /**
     * A RunOnce whose action fails the first "failures" times (each failure printed), then run by "callers"
     * coroutines at once; prints how many times the action ran and whether it completed.
     */
    private fun runOnce(input: JSONObject) = runBlocking(Dispatchers.Default) {
        val failures = input.optInt("failures")
        // An atomic counter, because the concurrent callers below run on Default's threads.
        val runs = AtomicInteger()
        val once = object : RunOnce() {
            override suspend fun performAction() {
                // The delay keeps each attempt running long enough for concurrent callers to
                // overlap it.
                delay(10)
                // The first "failures" attempts throw. With failures 2, attempts 1 and 2 fail and
                // attempt 3 succeeds, so runs ends at 3 unless a later caller starts the action
                // again.
                if (runs.incrementAndGet() <= failures) throw IllegalStateException("attempt ${runs.get()} failed")
            }
        }
        // The failing attempts run one after another before the concurrent callers start, each
        // caught and printed. By the time the callers start, only succeeding attempts remain.
        repeat(failures) { runCatching { once.runIfNeeded() }.onFailure { print("runOnceFailed", JSONObject().put("error", it.toString())) } }
        (1..input.optInt("callers", 1)).map { async { once.runIfNeeded() } }.awaitAll()
        // completed reports the RunOnce's own completion, independent of the runs count.
        print("runOnce", JSONObject().put("runs", runs.get()).put("completed", once.completion.isCompleted))
    }

    /**
     * A PriorityBackHandler on a set-up activity's dispatcher, enabled twice, given an owner that prints each
     * stage it receives; the "events" are sent to the callback registered with the window, then it is
     * disabled. Last, a view keeps the owner under its back-handler tag until cleared.
     */
    private fun back(back: JSONObject) {
        // Turns on the platform back-callback dispatcher for the activity, which the window lookup
        // below needs.
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The window's own dispatcher is reached so its registered callbacks can be counted
        // directly.
        val window = activity.window.decorView.viewRootImpl.onBackInvokedDispatcher as WindowOnBackInvokedDispatcher
        // The count of overlay-priority callbacks, or zero when none are registered.
        fun overlayCallbacks() = window.mOnBackInvokedCallbacks[OnBackInvokedDispatcher.PRIORITY_OVERLAY].orEmpty().size
        val handler = PriorityBackHandler(activity.onBackInvokedDispatcher)
        // Enabled twice, so the printed count shows how many overlay callbacks a repeated enable
        // leaves.
        repeat(2) { handler.setEnabled(true) }
        print("backEnabled", JSONObject().put("overlayCallbacks", overlayCallbacks()))
        val owner = object : BackHandlerOwner {
            fun stage(name: String, event: BackEventInfo? = null) = print("backStage", JSONObject().put("stage", name).apply {
                event?.let { put("x", it.touchX).put("y", it.touchY).put("progress", it.progress).put("edge", it.swipeEdge) }
            })
            override fun onBackStarted(event: BackEventInfo) = stage("started", event)
            override fun onBackProgressed(event: BackEventInfo) = stage("progressed", event)
            override fun onBackCancelled() = stage("cancelled")
            override fun onBackInvoked() = stage("invoked")
        }
        handler.owner = owner
        // The window's top callback is cast so it can receive back-animation events; those events
        // reach the handler only through this callback.
        val callback = window.topCallback as OnBackAnimationCallback
        val events = back.optJSONArray("events") ?: JSONArray()
        for (i in 0 until events.length()) {
            val e = events.getJSONObject(i)
            // x, y and progress become NaN when absent, since optDouble defaults to NaN, and the
            // swipe edge is always left.
            fun event() = BackEvent(e.optDouble("x").toFloat(), e.optDouble("y").toFloat(), e.optDouble("progress").toFloat(), BackEvent.EDGE_LEFT)
            // An unknown stage string is ignored.
            when (e.getString("stage")) {
                "started" -> callback.onBackStarted(event())
                "progressed" -> callback.onBackProgressed(event())
                "cancelled" -> callback.onBackCancelled()
                "invoked" -> callback.onBackInvoked()
            }
        }
        handler.setEnabled(false)
        print("backDisabled", JSONObject().put("overlayCallbacks", overlayCallbacks()))
        val view = android.view.View(app)
        view.setBackHandler(owner)
        val before = view.getTag(ViewTagKeys.BACK_HANDLER)
        view.setBackHandler(null)
        // beforeClearing prints "owner" only when the tag holds that same object; a cleared tag
        // prints null.
        print("backHandlerTag", JSONObject().put("beforeClearing", if (before === owner) "owner" else before ?: JSONObject.NULL)
            .put("afterClearing", view.getTag(ViewTagKeys.BACK_HANDLER) ?: JSONObject.NULL))
    }

    /**
     * Unlike HostExample's print, the body may be any JSON value, such as the JSONArray of contact
     * ids.
     */
    private fun print(kind: String, body: Any) = println(JSONObject().put(kind, body))
}
