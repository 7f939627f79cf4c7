package credentials.restore

import android.content.Context
import android.os.CancellationSignal

/**
 * Base of a handler that serves a credential request through a provider: [T1] is the caller's
 * request, [T2] the provider's request, [R2] the provider's response, [R1] the response and [E1] the
 * error handed to the caller's callback.
 */
abstract class CredentialProviderController<T1, T2, R2, R1, E1>(context: Context) {

    companion object {
        /** True once the caller has cancelled; nothing is sent or delivered then. */
        fun isCancelled(signal: CancellationSignal?): Boolean = signal?.isCanceled == true

        /** Runs callback unless the signal has been cancelled. */
        fun runUnlessCancelled(signal: CancellationSignal?, callback: () -> Unit) {
            if (!isCancelled(signal)) callback()
        }
    }
}
