/*
 * A buffer to write, with its timestamp, flags and a release callback.
 */
package app.media

import java.nio.ByteBuffer

data class WriterData(
    val buffer: ByteBuffer,
    val timestampUs: Long,
    val flags: Int,
    val release: () -> Unit
)
