/*
 * Audio output routes, from Bluetooth headset down to the earpiece.
 */
package com.lorvavio.call.calling.audio

enum class AudioDeviceState {
    BLUETOOTH,
    WIRED_HEADPHONE,
    SPEAKER,
    EARPIECE,
}
