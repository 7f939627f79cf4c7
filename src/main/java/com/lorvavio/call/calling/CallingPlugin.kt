/*
 * Connects the "calling" method channel to a CallingBridge and serves the "calling_events" stream,
 * keeping its sink while a listener is subscribed.
 */
package com.lorvavio.call.calling

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The calling plug-in: the "calling" method channel goes to a CallingBridge, whose events reach the
 * current listener of the "calling_events" stream.
 */
class CallingPlugin : FlutterPlugin, EventChannel.StreamHandler {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private var eventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "calling")
        // The bridge gets a lambda, not the sink, so each read sees the current listener, or null
        // when none is subscribed.
        channel.setMethodCallHandler(CallingBridge(binding.applicationContext) { eventSink })
        eventChannel = EventChannel(binding.binaryMessenger, "calling_events")
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    /**
     * Dropping the sink here makes the bridge's next read return null.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
