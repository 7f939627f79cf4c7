/*
 * Checks HeadphonesPlugin through a HostMessenger on two channels. The headphones_detection method
 * channel replies with the current audio route, and the headphones_detection_stream event stream
 * sends the route on each output device change. plug sets the wired-headset flag and adds or
 * removes the device, then idles the main looper so the device callback has run before events is
 * read.
 */
package headphones

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import io.flutter.embedding.engine.HostMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import testing.Reply

@RunWith(RobolectricTestRunner::class)
class HeadphonesPluginTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val messenger = HostMessenger()

    init {
        HeadphonesPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
    }

    /**
     * Sends a method call with no arguments and waits for the Reply.
     */
    private fun call(method: String) = Reply().also { messenger.invokeMethod("headphones_detection", method, null, it) }.await()

    private fun plug(device: AudioDeviceInfo, connected: Boolean) {
        audio.isWiredHeadsetOn = connected
        if (connected) shadowOf(audio).addOutputDevice(device, true) else shadowOf(audio).removeOutputDevice(device, true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun isHeadphonesConnectedRepliesTheRouteWithBluetoothFirst() {
        assertEquals("none", call("isHeadphonesConnected").value)
        audio.isWiredHeadsetOn = true
        assertEquals("wired", call("isHeadphonesConnected").value)
        audio.isBluetoothA2dpOn = true
        // With both flags set, bluetooth is reported, so it takes precedence over wired.
        assertEquals("bluetooth", call("isHeadphonesConnected").value)
        // Unknown methods reply not implemented.
        assertTrue(call("isSpeakerOn").notImplemented)
    }

    @Test
    fun theStreamSendsTheRouteOnEachDeviceChangeUntilCancelled() {
        val events = mutableListOf<Any?>()
        messenger.listen("headphones_detection_stream", null) { events.add(it) }
        // A second listen replaces the first callback rather than adding one.
        messenger.listen("headphones_detection_stream", null) { events.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        // Drops whatever the listens sent before any device change, so only route changes are
        // compared.
        events.clear()
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        plug(headset, true)
        plug(headset, false)
        assertEquals(listOf("wired", "none"), events)

        messenger.cancel("headphones_detection_stream", null)
        plug(headset, true)
        // After cancel, device changes send nothing more.
        assertEquals(listOf("wired", "none"), events)
    }
}
