package com.lorvavio.call.calling.audio

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * AudioRouteManager
 *
 * Handles Bluetooth connect/disconnect mid-call so audio output always targets
 * the currently connected headphone, and falls back correctly to the speaker
 * when the headphone is removed.
 *
 * States:
 *   BLUETOOTH       – Bluetooth headset connected  (speaker toggle is ignored)
 *   WIRED_HEADPHONE – Wired headset/headphones connected (speaker toggle is ignored)
 *   SPEAKER         – Phone speaker (auto for video, or manually toggled)
 *   EARPIECE        – Default for audio calls
 *
 * Rules:
 *   - Speaker toggle is only allowed when no external headphone is connected.
 *   - isUserSpeakerOn is preserved across connect/disconnect so the user's
 *     last manual preference is restored when the headphone is removed.
 */
class AudioRouteManager(
    private val context: Context,
    private val isVideoCall: Boolean,
    private val onAudioDeviceChanged: (AudioDeviceState) -> Unit,
) {
    companion object {
        private const val TAG = "AudioRouteManager"
    }

    /**
     * isUserSpeakerOn starts equal to isVideoCall: speaker for video, earpiece for audio.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler  = Handler(Looper.getMainLooper())

    /** User's explicit speaker preference. Defaults to true for video, false for audio. */
    private var isUserSpeakerOn = isVideoCall

    // ── BroadcastReceiver for wired headset ──────────────────────────────────
    private val wiredHeadsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The state value is only logged. The route is re-read from the current device list,
            // so unplug and plug events take the same path.
            val state = intent?.getIntExtra("state", -1) ?: -1
            Log.d(TAG, "Wired headset plug event: state=$state")
            updateAudioRoute()
        }
    }

    // ── BroadcastReceiver for Bluetooth ──────────────────────────────────────
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // An intent with no action is ignored. One connection can fire several of these
            // actions, and each one schedules its own update.
            val action = intent?.action ?: return
            Log.d(TAG, "BT broadcast received: $action")
            // Re-evaluate the route after a short delay
            mainHandler.postDelayed({ updateAudioRoute() }, 300)
        }
    }

    // ── AudioDeviceCallback ──────────────────────────────────────────────────
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
            Log.d(TAG, "AudioDeviceCallback added: ${addedDevices.map { it.type }}")
            updateAudioRoute()
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
            Log.d(TAG, "AudioDeviceCallback removed: ${removedDevices.map { it.type }}")
            updateAudioRoute()
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    fun start() {
        // Set before any update runs, so the first route applied, including the speakerphone flag,
        // targets a voice-communication session.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        @Suppress("DEPRECATION")
        context.registerReceiver(
            wiredHeadsetReceiver,
            IntentFilter(Intent.ACTION_HEADSET_PLUG),
        )

        val btFilter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        }
        context.registerReceiver(bluetoothReceiver, btFilter)
        // Callbacks are delivered on mainHandler, so device changes, receivers and delayed posts
        // all run updateAudioRoute on the main thread.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler)

        Log.d(TAG, "AudioRouteManager started. isVideoCall=$isVideoCall")

        // Apply initial route and notify caller
        mainHandler.post { updateAudioRoute() }
    }

    fun release() {
        // Drops pending delayed Bluetooth updates and the initial post, so none runs after
        // release. Only messages posted through this handler are affected.
        mainHandler.removeCallbacksAndMessages(null)
        // Each unregister is guarded on its own, so a failure (e.g. release without start) does
        // not skip the rest or the mode reset.
        try { context.unregisterReceiver(wiredHeadsetReceiver) }
        catch (e: Exception) { Log.w(TAG, "wiredHeadsetReceiver: " + e.message) }
        try { context.unregisterReceiver(bluetoothReceiver) }
        catch (e: Exception) { Log.w(TAG, "bluetoothReceiver: " + e.message) }
        try { audioManager.unregisterAudioDeviceCallback(audioDeviceCallback) }
        catch (e: Exception) { Log.w(TAG, "audioDeviceCallback: " + e.message) }

        audioManager.mode = AudioManager.MODE_NORMAL
        Log.d(TAG, "AudioRouteManager released")
    }

    /**
     * Called when the user taps the speaker/audio output button.
     * No-op if a headphone is currently connected — returns current state unchanged.
     */
    fun toggleSpeaker(): AudioDeviceState {
        // With a headphone connected the preference is not flipped, so an ignored tap leaves the
        // speaker setting unchanged for later.
        if (isWiredHeadphoneConnected() || isBluetoothHeadphoneConnected()) {
            Log.d(TAG, "toggleSpeaker ignored — headphone connected")
            return getCurrentState()
        }
        // The preference survives device changes and is applied again when the headphone is
        // removed.
        isUserSpeakerOn = !isUserSpeakerOn
        applyCurrentRoute()
        val state = getCurrentState()
        Log.d(TAG, "Speaker toggled → $state")
        return state
    }

    /** Returns the current effective audio state based on connected hardware + user preference. */
    fun getCurrentState(): AudioDeviceState = when {
        // When Bluetooth and wired outputs are both present, Bluetooth wins.
        isBluetoothHeadphoneConnected() -> AudioDeviceState.BLUETOOTH
        isWiredHeadphoneConnected()     -> AudioDeviceState.WIRED_HEADPHONE
        isUserSpeakerOn                 -> AudioDeviceState.SPEAKER
        else                            -> AudioDeviceState.EARPIECE
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private fun updateAudioRoute() {
        // The route is applied before the state is read, and the listener is notified on every
        // event, even when the state has not changed.
        applyCurrentRoute()
        val state = getCurrentState()
        Log.d(TAG, "updateAudioRoute → $state")
        onAudioDeviceChanged(state)
    }

    private fun applyCurrentRoute() {
        val hasExternalDevice = isBluetoothHeadphoneConnected() || isWiredHeadphoneConnected()
        // External device → speaker off. No device → follow user's speaker preference.
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = if (hasExternalDevice) false else isUserSpeakerOn

        // Each route application resets voice-call volume to its maximum. Flags 0 shows no volume
        // UI.
        val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol, 0)

        Log.d(TAG, "applyCurrentRoute: speakerOn=${!hasExternalDevice && isUserSpeakerOn}")
    }

    private fun isBluetoothHeadphoneConnected(): Boolean {
        // ── Path 1: AudioDeviceInfo.TYPE_BLUETOOTH_SCO / A2DP ──
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val hasScoA2dp = outputs.any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        }
        if (hasScoA2dp) {
            Log.d(TAG, "BT via AudioDeviceInfo: sco=" + outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } + " a2dp=" + outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP })
            return true
        }

        // ── Path 2: BluetoothManager API ──
        return try {
            // Fallback when no Bluetooth output is listed. A missing service or adapter, or a
            // disabled adapter, all count as no headphone.
            val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                ?: return false
            @Suppress("DEPRECATION")
            val adapter: BluetoothAdapter = btManager.getAdapter() ?: return false
            if (!adapter.isEnabled) return false

            // getConnectedDevices takes only the GATT profiles; A2DP and HEADSET are asked of the
            // adapter.
            val connectedA2dp    = adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
            val connectedHeadset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
            val connected        = connectedA2dp || connectedHeadset

            Log.d(TAG, "BT via BluetoothManager: a2dp=$connectedA2dp headset=$connectedHeadset → $connected")
            connected
        } catch (e: SecurityException) {
            Log.w(TAG, "BLUETOOTH_CONNECT denied: " + e.message)
            false
        } catch (e: Exception) {
            Log.e(TAG, "BT check failed: " + e.message)
            false
        }
    }

    /**
     * Both headphone-only and headset-with-mic wired outputs count.
     */
    private fun isWiredHeadphoneConnected(): Boolean =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        }
}
