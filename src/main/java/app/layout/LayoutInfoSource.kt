package app.layout

import android.app.Activity
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.Flow

/**
 * Reports the layout of an activity's window, each time it changes.
 */
interface LayoutInfoSource {
    fun layoutInfo(activity: Activity): Flow<LayoutInfo?>
}

/**
 * The layout of an activity's window at one moment (its folds and hinges), as androidx.window reports it.
 */
typealias LayoutInfo = WindowLayoutInfo

/**
 * The source the app uses: androidx.window's tracker for the activity's window.
 */
object WindowLayoutInfoSource : LayoutInfoSource {
    override fun layoutInfo(activity: Activity): Flow<LayoutInfo?> =
        WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity)
}
