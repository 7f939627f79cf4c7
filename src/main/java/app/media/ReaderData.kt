package app.media

import source.Frame

/**
 * Pairs a chunk with an Int id as it passes between reader stages.
 */
data class ReaderData(
    val chunk: Frame.Chunk,
    val id: Int
)
