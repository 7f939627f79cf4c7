/*
 * Tests two transcoder pipeline stages: MediaWriter, which passes a track format and buffers to a
 * DataSink, and ReaderInterpolator, which rewrites chunk times. The fake sink records its calls as
 * strings in calls, and each WriterData's release callback appends "release". The expected list
 * therefore fixes the order of format, write and release.
 */
package app.media

import android.media.MediaCodec
import android.media.MediaFormat
import com.otaliastudios.transcoder.common.TrackStatus
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.sink.DataSink
import com.otaliastudios.transcoder.source.DataSource
import com.otaliastudios.transcoder.time.TimeInterpolator
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pipeline.State

@RunWith(RobolectricTestRunner::class)
class MediaStagesTest {
    private val calls = mutableListOf<String>()
    /**
     * Only writeTrack and setTrackFormat are recorded, and the other sink calls do nothing.
     */
    private val sink = object : DataSink {
        override fun writeTrack(track: TrackType, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            calls += "write $track ${info.offset} ${info.size} ${info.presentationTimeUs} ${info.flags}"
        }
        override fun setTrackFormat(track: TrackType, format: MediaFormat) {
            calls += "format $track ${format.getString(MediaFormat.KEY_MIME)}"
        }
        override fun setTrackStatus(track: TrackType, status: TrackStatus) {}
        override fun setOrientation(orientation: Int) {}
        override fun setLocation(latitude: Double, longitude: Double) {}
        override fun stop() {}
        override fun release() {}
    }

    private fun chunk(timeUs: Long) = DataSource.Chunk().also { it.timeUs = timeUs }

    /**
     * A 10-byte buffer positioned at 2 is written with offset 2 and size 8, the bytes remaining
     * after the position.
     */
    private fun data(timeUs: Long, flags: Int) =
        WriterData(ByteBuffer.allocate(10).position(2), timeUs, flags) { calls += "release" }

    @Test
    fun mediaWriterWritesReleasesAndEndsWithDoneOnEndOfStream() {
        val writer = MediaWriter(sink, TrackType.AUDIO)
        // The format reaches the sink through the writer's channel before any data, so it comes
        // first in calls.
        writer.channel.onFormatChanged(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2))
        val first = writer.process(State.Continue(data(100, MediaCodec.BUFFER_FLAG_KEY_FRAME)), false)
        // The final buffer comes as State.Done, and the sink sees its key frame flag joined with
        // BUFFER_FLAG_END_OF_STREAM.
        val last = writer.process(State.Done(data(200, MediaCodec.BUFFER_FLAG_KEY_FRAME)), true)

        val eos = MediaCodec.BUFFER_FLAG_KEY_FRAME or MediaCodec.BUFFER_FLAG_END_OF_STREAM
        assertEquals(
            listOf("format AUDIO audio/mp4a-latm", "write AUDIO 2 8 100 1", "release", "write AUDIO 2 8 200 $eos", "release"),
            calls,
        )
        // A Continue input does not end the stage, while a Done input ends it as Done.
        assertTrue(first !is State.Done)
        assertTrue(last is State.Done)
    }

    @Test
    fun readerInterpolatorRewritesTheTimeAndPassesDoneThrough() {
        // The interpolator doubles video times and leaves other tracks alone.
        val stage = ReaderInterpolator(TrackType.VIDEO, TimeInterpolator { track, timeUs -> if (track == TrackType.VIDEO) timeUs * 2 else timeUs })
        val state = State.Continue(ReaderData(chunk(150), 1))
        // The same state object is returned with its chunk time rewritten in place, from 150 to
        // 300.
        assertSame(state, stage.process(state, false))
        assertEquals(300L, state.value.chunk.timeUs)

        val done = State.Done(ReaderData(chunk(150), 2))
        // A Done state passes through unchanged, so its time stays 150.
        assertSame(done, stage.process(done, true))
        assertEquals(150L, done.value.chunk.timeUs)
    }
}
