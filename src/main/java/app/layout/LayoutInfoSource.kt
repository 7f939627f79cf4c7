package app.layout

import android.app.Activity
import kotlinx.coroutines.flow.Flow

/**
 * Reports the layout of an activity's window, each time it changes; the caller hands one in.
 */
interface LayoutInfoSource {
    fun layoutInfo(activity: Activity): Flow<LayoutInfo?>
}

/**
 * The layout of an activity's window at one moment, as a [LayoutInfoSource] reports it.
 */
class LayoutInfo
