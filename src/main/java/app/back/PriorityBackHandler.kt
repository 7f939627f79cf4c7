/*
 * A PredictiveBackHandler whose callback is registered at the dispatcher's overlay priority, with
 * otherwise unchanged behaviour.
 */
package app.back

import android.os.Build
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class PriorityBackHandler(
    dispatcher: OnBackInvokedDispatcher
) : PredictiveBackHandler(
    dispatcher = dispatcher,
    priority = OnBackInvokedDispatcher.PRIORITY_OVERLAY,
)
