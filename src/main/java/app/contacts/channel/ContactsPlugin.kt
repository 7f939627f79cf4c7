/*
 * Registers a router for the "contacts" method channel when the engine attaches, backed by a
 * single-thread executor that is shut down on detach. Every activity callback goes through attach,
 * which hands the insert and pick handlers the current activity binding or null.
 */
package app.contacts.channel

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The contacts plug-in: one executor and one router for every contacts method on the "contacts"
 * channel. The insert and pick handlers get the activity while one is attached.
 */
class ContactsPlugin : FlutterPlugin, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var executor: ExecutorService
    private lateinit var router: ContactsChannelHandlers

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        executor = Executors.newSingleThreadExecutor()
        router = ContactsChannelHandlers(binding.applicationContext, executor)
        channel = MethodChannel(binding.binaryMessenger, "contacts")
        channel.setMethodCallHandler { call, result -> router.handle(call, result) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is cleared before shutdown so no new call reaches the router, while shutdown
        // still lets already queued tasks finish.
        channel.setMethodCallHandler(null)
        executor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) = attach(binding)

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = attach(binding)

    override fun onDetachedFromActivityForConfigChanges() = attach(null)

    override fun onDetachedFromActivity() = attach(null)

    /**
     * The router is lateinit, so this needs onAttachedToEngine to have run first; a config change
     * passes null here, then the new binding on reattach.
     */
    private fun attach(binding: ActivityPluginBinding?) {
        router.insertHandler.attachToActivity(binding)
        router.pickHandler.attachToActivity(binding)
    }
}
