/*
 * Pipeline channel that hands out the next ByteBuffer paired with an integer.
 */
package app.media

import pipeline.Channel
import java.nio.ByteBuffer

interface ChunkReader : Channel {
    fun nextChunk(): Pair<ByteBuffer, Int>
}
