/*
 * Pipeline channel through which a stage is given each new MediaFormat.
 */
package app.media

import android.media.MediaFormat
import pipeline.Channel

interface FormatListener : Channel {
    fun onFormatChanged(format: MediaFormat)
}
