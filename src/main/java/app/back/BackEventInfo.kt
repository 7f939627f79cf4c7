package app.back

import android.os.Build
import android.window.BackEvent
import androidx.annotation.RequiresApi

/**
 * Where a back gesture is: the touch point, how far it has gone (0 to 1) and the edge it started from.
 */
data class BackEventInfo(val touchX: Float, val touchY: Float, val progress: Float, val swipeEdge: Int)

/**
 * Reads the platform's back event (API 34 and up) into a [BackEventInfo].
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
object BackEventMapper {
    fun fromBackEvent(event: BackEvent) = BackEventInfo(event.touchX, event.touchY, event.progress, event.swipeEdge)
}
