package interpolation

import tracks.MediaTrack

/**
 * Maps a track's presentation time to a new one (speed changes, trims); the caller hands one in.
 */
fun interface ValueInterpolator {
    fun interpolate(track: MediaTrack, timeUs: Long): Long
}
