/*
 * Creates a restore credential through Play services for a Jetpack CreateRestoreCredentialRequest
 * and reports the outcome to a CredentialManagerCallback on the caller's executor. executeRestore
 * converts the request, starts the Play task and attaches listeners. On success, ResponseCallback
 * parses the Play response and wraps either the result or the parse error in a dispatch object. On
 * failure, handleFailure maps the exception to a CreateCredentialException. Each dispatch object
 * is passed through runCancellable with the same CancellationSignal, and when invoked it posts one
 * callback call to the executor.
 */
package credentials.restore

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreateRestoreCredentialRequest
import androidx.credentials.CreateRestoreCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.domerrors.DataError
import com.google.android.gms.auth.blockstore.restorecredential.RestoreCredential
import com.google.android.gms.common.api.ApiException
import credentials.CreateRestoreCredentialDomException
import credentials.E2eeUnavailableException
import exceptions.CreateCredentialException
import java.util.concurrent.Executor
import com.google.android.gms.auth.blockstore.restorecredential.CreateRestoreCredentialRequest as PlayCreateRestoreCredentialRequest
import com.google.android.gms.auth.blockstore.restorecredential.CreateRestoreCredentialResponse as PlayCreateRestoreCredentialResponse

class RestoreCredentialHandler(
    val context: Context
) : CredentialProviderController<
    CreateRestoreCredentialRequest,
    PlayCreateRestoreCredentialRequest,
    PlayCreateRestoreCredentialResponse,
    CreateCredentialResponse,
    CreateCredentialException>(context) {

    /**
     * Only credentialData is carried over to the Play request.
     */
    fun buildRequest(request: CreateRestoreCredentialRequest): PlayCreateRestoreCredentialRequest {
        return PlayCreateRestoreCredentialRequest(request.credentialData)
    }

    @Throws(UnknownCredentialException::class)
    fun parseResponse(response: PlayCreateRestoreCredentialResponse): CreateCredentialResponse {
        return CreateRestoreCredentialResponse.createFrom(response.responseBundle)
    }

    fun executeRestore(
        request: CreateRestoreCredentialRequest,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
        executor: Executor,
        signal: CancellationSignal?
    ) {
        // An already-cancelled signal returns before any task starts, and the callback is not
        // called from here.
        if (CredentialProviderController.isCancelled(signal)) return
        val playRequest = buildRequest(request)
        val task = RestoreCredential.getRestoreCredentialClient(context).createRestoreCredential(playRequest)
        val responseCallback = ResponseCallback(this, signal, executor, callback)
        // Task listeners added without an executor run on the main thread, so parsing happens
        // there and only the final callback call moves to the caller's executor.
        task.addOnSuccessListener { response ->
            dispatchSuccess(responseCallback, response)
        }.addOnFailureListener { exception ->
            handleFailure(signal, executor, callback, exception)
        }
    }

    /**
     * Success listener holding the handler, so it can call parseResponse, plus everything needed
     * to deliver either outcome.
     */
    private class ResponseCallback(
        private val handler: RestoreCredentialHandler,
        private val signal: CancellationSignal?,
        private val executor: Executor,
        private val callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) : (PlayCreateRestoreCredentialResponse) -> Unit {

        override fun invoke(response: PlayCreateRestoreCredentialResponse) {
            try {
                val result = handler.parseResponse(response)
                runCancellable(signal, SuccessDispatch(executor, callback, result))
            } catch (exception: Exception) {
                // Catching Exception rather than only UnknownCredentialException turns any parse
                // failure into an error callback instead of letting it escape the listener.
                runCancellable(signal, ErrorDispatch(executor, callback, exception))
            }
        }
    }

    /**
     * SuccessDispatch, ErrorDispatch and FailureDispatch share one shape: invoke posts a single
     * callback call to the executor, so the callback runs on the executor's thread.
     */
    private class SuccessDispatch(
        private val executor: Executor,
        private val callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
        private val result: CreateCredentialResponse
    ) : () -> Unit {

        override fun invoke() {
            executor.execute {
                deliverResult(callback, result)
            }
        }

        private fun deliverResult(
            callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
            result: CreateCredentialResponse
        ) {
            callback.onResult(result)
        }
    }

    private class ErrorDispatch(
        private val executor: Executor,
        private val callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
        private val exception: Exception
    ) : () -> Unit {

        override fun invoke() {
            executor.execute {
                deliverError(callback, exception)
            }
        }

        private fun deliverError(
            callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
            exception: Exception
        ) {
            // Only the parse exception's message is kept; its type and cause are not passed on.
            callback.onError(UnknownCredentialException(exception.message))
        }
    }

    private class FailureDispatch(
        private val executor: Executor,
        private val callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
        private val error: CreateCredentialException
    ) : () -> Unit {

        override fun invoke() {
            executor.execute {
                deliverFailure(callback, error)
            }
        }

        private fun deliverFailure(
            callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
            error: CreateCredentialException
        ) {
            // Passed through unchanged, since handleFailure already built the
            // CreateCredentialException.
            callback.onError(error)
        }
    }

    companion object {
        private fun runCancellable(signal: CancellationSignal?, callback: () -> Unit) {
            CredentialProviderController.runUnlessCancelled(signal, callback)
        }

        private fun dispatchSuccess(
            listener: (PlayCreateRestoreCredentialResponse) -> Unit,
            response: PlayCreateRestoreCredentialResponse
        ) {
            listener(response)
        }

        /**
         * Worked cases: an ApiException with statusCode 40202 becomes
         * CreateRestoreCredentialDomException carrying DataError. Status code 40203 becomes
         * E2eeUnavailableException, whose message omits e.message. Any other status code falls to
         * the else branch, with the code appended to the message. A non-ApiException keeps the
         * default built below.
         */
        private fun handleFailure(
            signal: CancellationSignal?,
            executor: Executor,
            callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
            e: Exception
        ) {
            // This default is kept for any exception that is not ApiException. It is also the starting
            // value before the status-code mapping.
            var error: CreateCredentialException = UnknownCredentialException(
                "Create restore credential failed for unknown reason, failure: ${e.message}"
            )
            // Map the Play services status code to a matching credential exception
            if (e is ApiException) {
                when (e.statusCode) {
                    40201 -> {
                        error = UnknownCredentialException(
                            "The restore credential internal service had a failure, " +
                                "failure: ${e.message}"
                        )
                    }

                    40202 -> {
                        error = CreateRestoreCredentialDomException(
                            DataError(),
                            "The request did not match the fido spec, failure: ${e.message}"
                        )
                    }

                    40203 -> {
                        error = E2eeUnavailableException(
                            "E2ee is not available on the device. Check whether the backup " +
                                "and screen lock are enabled."
                        )
                    }

                    else -> {
                        error = UnknownCredentialException(
                            "The restore credential service failed with unsupported status code, " +
                                "failure: ${e.message}, status code: ${e.statusCode}"
                        )
                    }
                }
            }

            // The mapped error passes the same cancellation check as a success before reaching the
            // executor.
            runCancellable(signal, FailureDispatch(executor, callback, error))
        }
    }
}
