package sink

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import tracks.MediaTrack

/**
 * Where written media goes (a muxer, a file); the caller hands one in.
 */
interface MediaSink {
    fun write(track: MediaTrack, buffer: ByteBuffer, info: MediaCodec.BufferInfo)

    fun setFormat(track: MediaTrack, format: MediaFormat)
}
