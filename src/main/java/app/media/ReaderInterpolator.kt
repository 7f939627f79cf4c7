/*
 * Rewrites each chunk's timestamp in place through a TimeInterpolator for one track, then passes
 * the same state object on.
 */
package app.media

import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.time.TimeInterpolator
import pipeline.State
import pipeline.StateTransformer

class ReaderInterpolator(
    val track: TrackType,
    val interpolator: TimeInterpolator
) : StateTransformer<ReaderData, ChunkReader>() {

    override fun process(state: State.Continue<ReaderData>, isLast: Boolean): State<ReaderData> {
        // Done states pass through untouched, so their chunk time is not interpolated.
        if (state is State.Done) return state

        state.value.chunk.timeUs = interpolator.interpolate(track, state.value.chunk.timeUs)
        return state
    }
}
