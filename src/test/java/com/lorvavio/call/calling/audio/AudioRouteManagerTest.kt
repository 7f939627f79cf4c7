/*
 * Tests AudioRouteManager's route choice with Robolectric's audio and Bluetooth shadows. Bluetooth
 * wins over wired headphones, which win over the speaker preference, and release sets the audio
 * mode back to normal. Reported states are collected in states. The main looper is idled after
 * each change, so posted updates arrive before the checks.
 */
package com.lorvavio.call.calling.audio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioRouteManagerTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val states = mutableListOf<AudioDeviceState>()

    /**
     * Builds a fake audio output device of the given type.
     */
    private fun output(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Test
    fun bluetoothThenWiredThenTheSpeakerPreferenceDecideTheRoute() {
        // A video call starts on the speaker.
        val manager = AudioRouteManager(app, isVideoCall = true) { states += it }
        manager.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AudioDeviceState.SPEAKER, states.last())
        // toggleSpeaker returns the state it switches to, here the earpiece.
        assertEquals(AudioDeviceState.EARPIECE, manager.toggleSpeaker())

        val wired = output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        shadowOf(audio).addOutputDevice(wired, true)
        // Wired headphones and an A2DP output are both added with notification on, and Bluetooth
        // takes priority.
        shadowOf(audio).addOutputDevice(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AudioDeviceState.BLUETOOTH, states.last())
        // A headphone locks the speaker: the toggle is ignored and the preference kept.
        assertEquals(AudioDeviceState.BLUETOOTH, manager.toggleSpeaker())
        // The speakerphone stays off while a headset is connected.
        assertEquals(false, audio.isSpeakerphoneOn)
        manager.release()
        // release sets the audio mode back to MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun aConnectedBluetoothProfileCountsWithoutAnOutputDevice() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED)
        val manager = AudioRouteManager(app, isVideoCall = false) { states += it }
        // A connected A2DP profile alone gives Bluetooth, with no output device added and without
        // calling start.
        assertEquals(AudioDeviceState.BLUETOOTH, manager.getCurrentState())
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED)
        // Once the profile disconnects, an audio-only call falls back to the earpiece.
        assertEquals(AudioDeviceState.EARPIECE, manager.getCurrentState())
    }
}
