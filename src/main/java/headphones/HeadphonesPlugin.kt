/*
 * Flutter plugin that exposes the audio route through a method channel for one-off queries and an
 * event channel that pushes the route on each device change. Attaching wires both channels to this
 * object and fetches the AudioManager. Listening stores the event sink and starts an
 * AudioRouteMonitor whose callbacks run on the main-thread handler, where each one sends the
 * freshly read route. Cancelling or detaching stops the monitor and drops the sink.
 */
package headphones

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class HeadphonesPlugin : FlutterPlugin, MethodCallHandler, StreamHandler {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private var eventSink: EventSink? = null
    private val routeMonitor = AudioRouteMonitor()
    /**
     * Null if the system returns no audio service; every route read then yields "none" and
     * monitoring is skipped.
     */
    private var audioManager: AudioManager? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "headphones_detection")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "headphones_detection_stream")
        eventChannel.setStreamHandler(this)

        audioManager = flutterPluginBinding.applicationContext
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager?
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        // A stream still listened to is stopped, so its device callback does not outlive the engine.
        onCancel(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // isHeadphonesConnected replies with the route string, not a boolean.
        when (call.method) {
            "isHeadphonesConnected" -> result.success(currentRoute())
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventSink?) {
        // A second listen replaces the sink, and startMonitoring unregisters the earlier device
        // callback first.
        eventSink = events
        routeMonitor.startMonitoring(audioManager, { sendCurrentRoute() }, mainHandler)
    }

    override fun onCancel(arguments: Any?) {
        routeMonitor.stopMonitoring(audioManager)
        eventSink = null
    }

    private fun currentRoute(): String = routeMonitor.currentRoute(audioManager)

    private fun sendCurrentRoute() {
        eventSink?.success(currentRoute())
    }
}
