/*
 * Connects BackHandlerBase to the platform's back-invocation dispatcher. Enabling registers a
 * single callback at the fixed priority, and disabling unregisters it. On API 33 only a finished
 * back gesture reaches onInvoke. On higher levels an animation callback also forwards start,
 * progress and cancel, turning each BackEvent into the base type through BackEventMapper.
 */
package app.back

import android.os.Build
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
sealed class PredictiveBackHandler(
    private val dispatcher: OnBackInvokedDispatcher,
    private val priority: Int,
) : BackHandlerBase() {

    /**
     * True while callback is held by the dispatcher. updateRegistration checks it so that repeated
     * enable or disable calls never register or unregister twice.
     */
    private var registered = false

    // OnBackAnimationCallback only exists from API 34, so API 33 gets a plain invoke callback
    private val callback: OnBackInvokedCallback =
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCallback { invokeOnBack() }
        } else {
            createCallback()
        }

    override fun setEnabled(enabled: Boolean) {
        updateRegistration(enabled)
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun createCallback() =
        object : OnBackAnimationCallback {
            override fun onBackCancelled() {
                onCancel()
            }

            override fun onBackInvoked() {
                onInvoke()
            }

            override fun onBackProgressed(backEvent: BackEvent) {
                onProgress(backEvent.let(BackEventMapper::fromBackEvent))
            }

            override fun onBackStarted(backEvent: BackEvent) {
                onStart(backEvent.let(BackEventMapper::fromBackEvent))
            }
        }

    private fun invokeOnBack() {
        onInvoke()
    }

    private fun updateRegistration(enabled: Boolean) {
        // When the requested state already matches, neither branch runs, so setEnabled(true)
        // called twice leaves a single registration.
        when {
            enabled && !registered -> {
                dispatcher.registerOnBackInvokedCallback(priority, callback)
                registered = true
            }

            !enabled && registered -> {
                dispatcher.unregisterOnBackInvokedCallback(callback)
                registered = false
            }
        }
    }
}
