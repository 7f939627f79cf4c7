package compat

import android.os.Build
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import androidx.annotation.RequiresApi

/**
 * Makes the callback registered with the back dispatcher; from API 34 an animation callback is one.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
object BackCallbackFactory {
    fun create(callback: OnBackAnimationCallback): OnBackInvokedCallback = callback
}
