package app.media

import android.media.MediaCodec
import android.media.MediaFormat
import interpolation.ValueInterpolator
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pipeline.State
import sink.MediaSink
import source.Frame
import tracks.MediaTrack

@RunWith(RobolectricTestRunner::class)
class MediaStagesTest {
    private val calls = mutableListOf<String>()
    private val sink = object : MediaSink {
        override fun write(track: MediaTrack, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            calls += "write $track ${info.offset} ${info.size} ${info.presentationTimeUs} ${info.flags}"
        }
        override fun setFormat(track: MediaTrack, format: MediaFormat) {
            calls += "format $track ${format.getString(MediaFormat.KEY_MIME)}"
        }
    }

    private fun data(timeUs: Long, flags: Int) =
        WriterData(ByteBuffer.allocate(10).position(2), timeUs, flags) { calls += "release" }

    @Test
    fun mediaWriterWritesReleasesAndEndsWithDoneOnEndOfStream() {
        val writer = MediaWriter(sink, MediaTrack.AUDIO)
        writer.channel.onFormatChanged(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2))
        val first = writer.process(State.Continue(data(100, MediaCodec.BUFFER_FLAG_KEY_FRAME)), false)
        val last = writer.process(State.Done(data(200, MediaCodec.BUFFER_FLAG_KEY_FRAME)), true)

        val eos = MediaCodec.BUFFER_FLAG_KEY_FRAME or MediaCodec.BUFFER_FLAG_END_OF_STREAM
        assertEquals(
            listOf("format AUDIO audio/mp4a-latm", "write AUDIO 2 8 100 1", "release", "write AUDIO 2 8 200 $eos", "release"),
            calls,
        )
        assertTrue(first !is State.Done)
        assertTrue(last is State.Done)
    }

    @Test
    fun readerInterpolatorRewritesTheTimeAndPassesDoneThrough() {
        val stage = ReaderInterpolator(MediaTrack.VIDEO, ValueInterpolator { track, timeUs -> if (track == MediaTrack.VIDEO) timeUs * 2 else timeUs })
        val state = State.Continue(ReaderData(Frame.Chunk(150), 1))
        assertSame(state, stage.process(state, false))
        assertEquals(300L, state.value.chunk.timeUs)

        val done = State.Done(ReaderData(Frame.Chunk(150), 2))
        assertSame(done, stage.process(done, true))
        assertEquals(150L, done.value.chunk.timeUs)
    }
}
