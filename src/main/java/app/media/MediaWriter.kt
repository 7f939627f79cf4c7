/*
 * Last pipeline stage: it writes each incoming buffer to a DataSink under one fixed track type.
 * onFormatChanged passes the track's format to the sink. For each buffer, process fills one reused
 * BufferInfo from the buffer's position and remaining byte count, writes the buffer, then releases
 * the data. A Done state adds the end-of-stream flag and returns Done.
 */
package app.media

import android.media.MediaCodec
import android.media.MediaFormat
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.internal.utils.Logger
import com.otaliastudios.transcoder.sink.DataSink
import pipeline.Channel
import pipeline.Stage
import pipeline.State

class MediaWriter(
    private val sink: DataSink,
    private val track: TrackType
) : Stage<WriterData, FormatListener, Unit, Channel>, FormatListener {

    private val logger = Logger("Writer")
    /**
     * Reused across calls; every process call resets all four fields before writing.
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

        bufferInfo.set(buffer.position(), buffer.remaining(), timestamp, flags)
        sink.writeTrack(track, buffer, bufferInfo)

        // Release runs only after writeTrack returns, so the buffer stays valid while the sink
        // reads it.
        data.release()

        return if (isEndOfStream) State.Done(Unit) else State.Continue(Unit)
    }

    override fun onFormatChanged(format: MediaFormat) {
        logger.i("handleFormat($format)")
        sink.setTrackFormat(track, format)
    }

    override val channel: MediaWriter = this
}
