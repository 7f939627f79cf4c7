package app.media

import android.media.MediaCodec
import android.media.MediaFormat
import logging.TagLogger
import pipeline.Channel
import pipeline.Stage
import pipeline.State
import sink.MediaSink
import tracks.MediaTrack

/**
 * The final stage writes each buffer to the sink for one track and forwards format changes to the
 * sink.
 */
class MediaWriter(
    private val sink: MediaSink,
    private val track: MediaTrack
) : Stage<WriterData, FormatListener, Unit, Channel>, FormatListener {

    private val logger = TagLogger("Writer")
    /**
     * A single BufferInfo is reused, and every write overwrites all of its fields.
     */
    private val bufferInfo = MediaCodec.BufferInfo()

    override fun process(state: State.Continue<WriterData>, isLast: Boolean): State<Unit> {
        val data = state.value

        val buffer = data.buffer
        val timestamp = data.timestampUs
        val isEndOfStream = state is State.Done
        var flags = data.flags

        if (isEndOfStream) {
            flags = flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
        }

        // Offset and size come from the buffer's current position and its remaining bytes.
        bufferInfo.set(buffer.position(), buffer.remaining(), timestamp, flags)
        sink.write(track, buffer, bufferInfo)

        // Release runs only after the sink write returns, so the buffer stays valid during the
        // write.
        data.release()

        return if (isEndOfStream) State.Done(Unit) else State.Continue(Unit)
    }

    override fun onFormatChanged(format: MediaFormat) {
        logger.log("handleFormat($format)")
        sink.setFormat(track, format)
    }

    override val channel: MediaWriter = this
}
