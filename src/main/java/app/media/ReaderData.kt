/*
 * Pairs a source chunk with an integer id for the pipeline.
 */
package app.media

import com.otaliastudios.transcoder.source.DataSource

data class ReaderData(
    val chunk: DataSource.Chunk,
    val id: Int
)
