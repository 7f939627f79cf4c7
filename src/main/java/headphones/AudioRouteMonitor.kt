/*
 * Reports the current audio output route as "bluetooth", "wired" or "none". It keeps at most one
 * device callback registered with an AudioManager, and that callback invokes a no-argument
 * function whenever devices are added or removed. A null AudioManager makes every method a no-op,
 * with currentRoute reporting "none".
 */
package headphones

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler

internal class AudioRouteMonitor {
    private var deviceCallback: AudioDeviceCallback? = null

    fun currentRoute(audioManager: AudioManager?): String {
        if (audioManager == null) {
            return "none"
        }

        // Bluetooth wins over wired: with both A2DP and a wired headset on, the result is
        // "bluetooth".
        return when {
            audioManager.isBluetoothA2dpOn || audioManager.isBluetoothScoOn -> "bluetooth"
            audioManager.isWiredHeadsetOn -> "wired"
            else -> "none"
        }
    }

    fun startMonitoring(
        audioManager: AudioManager?,
        callback: () -> Unit,
        handler: Handler,
    ) {
        if (audioManager == null) {
            return
        }

        deviceCallback?.let { stopMonitoring(audioManager) }

        val callback = DeviceChangeCallback(callback)
        deviceCallback = callback
        audioManager.registerAudioDeviceCallback(callback, handler)
    }

    fun stopMonitoring(audioManager: AudioManager?) {
        if (audioManager == null) {
            return
        }

        deviceCallback?.let { callback ->
            audioManager.unregisterAudioDeviceCallback(callback)
            deviceCallback = null
        }
    }

    private class DeviceChangeCallback(private val callback: () -> Unit) : AudioDeviceCallback() {
        /**
         * The device arrays are not passed on, so the callback gets no device details.
         */
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            callback()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            callback()
        }
    }
}
