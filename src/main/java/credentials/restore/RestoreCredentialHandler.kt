package credentials.restore

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import java.util.concurrent.Executor

/**
 * Every result and error reaches the caller through the given executor. The task listeners never
 * call the callback directly.
 */
class RestoreCredentialHandler(
    val context: Context
) : r0.b_2<
    k0.h_2,
    X6.c_2,
    X6.e_2,
    k0.c_2,
    l0.f_2>(context) {

    fun buildRequest(request: k0.h_2): X6.c_2 {
        return X6.c_2(request.a())
    }

    @Throws(l0.i_2::class)
    fun parseResponse(response: X6.e_2): k0.c_2 {
        // A failure thrown here is caught in ResponseCallback and reported through onError, so it
        // does not escape the success listener.
        return k0.i_2.e.a(response.l())
    }

    fun executeRestore(
        request: k0.h_2,
        callback: k0.n_2<k0.c_2, l0.f_2>,
        executor: Executor,
        signal: CancellationSignal?
    ) {
        // When this check on the signal is true, the method returns before any request is built or
        // sent. The callback then receives nothing.
        if (CredentialProviderPlayServicesImpl.Companion.a(signal)) return
        val playRequest = buildRequest(request)
        // Both listeners are attached to this one task, so each request ends in either the success
        // path or the failure path.
        val task = X6.k_2.a(context).g(playRequest)
        val responseCallback = ResponseCallback(this, signal, executor, callback)
        task.addOnSuccessListener { response ->
            dispatchSuccess(responseCallback, response)
        }.addOnFailureListener { exception ->
            handleFailure(signal, executor, callback, exception)
        }
    }

    private class ResponseCallback(
        private val handler: RestoreCredentialHandler,
        private val signal: CancellationSignal?,
        private val executor: Executor,
        private val callback: k0.n_2<k0.c_2, l0.f_2>
    ) : (X6.e_2) -> Unit {

        override fun invoke(response: X6.e_2) {
            // Parsing and scheduling share one try. An exception thrown while scheduling the
            // success result is therefore also delivered as an error.
            try {
                val result = handler.parseResponse(response)
                runCancellable(signal, SuccessDispatch(executor, callback, result))
            } catch (exception: Exception) {
                runCancellable(signal, ErrorDispatch(executor, callback, exception))
            }
        }
    }

    private class SuccessDispatch(
        private val executor: Executor,
        private val callback: k0.n_2<k0.c_2, l0.f_2>,
        private val result: k0.c_2
    ) : () -> Unit {

        override fun invoke() {
            executor.execute {
                deliverResult(callback, result)
            }
        }

        private fun deliverResult(
            callback: k0.n_2<k0.c_2, l0.f_2>,
            result: k0.c_2
        ) {
            callback.onResult(result)
        }
    }

    private class ErrorDispatch(
        private val executor: Executor,
        private val callback: k0.n_2<k0.c_2, l0.f_2>,
        private val exception: Exception
    ) : () -> Unit {

        override fun invoke() {
            executor.execute {
                deliverError(callback, exception)
            }
        }

        private fun deliverError(
            callback: k0.n_2<k0.c_2, l0.f_2>,
            exception: Exception
        ) {
            // Only the message is carried over. The original exception type and cause are dropped,
            // and a null message stays null.
            callback.onError(l0.i_2(exception.message))
        }
    }

    private class FailureDispatch(
        private val executor: Executor,
        private val callback: k0.n_2<k0.c_2, l0.f_2>,
        private val error: l0.f_2
    ) : () -> Unit {

        override fun invoke() {
            executor.execute {
                deliverFailure(callback, error)
            }
        }

        private fun deliverFailure(
            callback: k0.n_2<k0.c_2, l0.f_2>,
            error: l0.f_2
        ) {
            callback.onError(error)
        }
    }

    companion object {
        private fun runCancellable(signal: CancellationSignal?, callback: () -> Unit) {
            r0.b_2.e(signal, callback)
        }

        private fun dispatchSuccess(
            listener: (X6.e_2) -> Unit,
            response: X6.e_2
        ) {
            listener(response)
        }

        private fun handleFailure(
            signal: CancellationSignal?,
            executor: Executor,
            callback: k0.n_2<k0.c_2, l0.f_2>,
            e: Exception
        ) {
            // This default is kept for any exception that is not c7.b_2. It is also the starting
            // value before the status-code mapping.
            var error: l0.f_2 = l0.i_2(
                "Create restore credential failed for unknown reason, failure: ${e.message}"
            )
            // Map the Play services status code to a matching credential exception
            if (e is c7.b_2) {
                // Each handled code replaces the default error. The 40203 message is the only one
                // that does not include e.message.
                when (e.b()) {
                    40201 -> {
                        error = l0.i_2(
                            "The restore credential internal service had a failure, " +
                                "failure: ${e.message}"
                        )
                    }

                    40202 -> {
                        error = o0.a_2(
                            m0.d_2(),
                            "The request did not match the fido spec, failure: ${e.message}"
                        )
                    }

                    40203 -> {
                        error = o0.b_2(
                            "E2ee is not available on the device. Check whether the backup " +
                                "and screen lock are enabled."
                        )
                    }

                    else -> {
                        // Unmapped codes put the raw status code in the message so different
                        // failures can be told apart.
                        error = l0.i_2(
                            "The restore credential service failed with unsupported status code, " +
                                "failure: ${e.message}, status code: ${e.b()}"
                        )
                    }
                }
            }

            // Failures go through the same runCancellable path as successful results and parse
            // errors.
            runCancellable(signal, FailureDispatch(executor, callback, error))
        }
    }
}
