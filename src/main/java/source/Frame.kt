package source

/**
 * What a media source reads.
 */
sealed interface Frame {
    /** A chunk of a track; stages may rewrite its presentation time. */
    class Chunk(var timeUs: Long) : Frame
}
