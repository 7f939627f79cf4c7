/*
 * Base for method-channel handlers that do their work on a background executor and reply on the
 * main thread. handle hands each call to the executor, where the subclass's dispatch runs.
 * Anything dispatch throws is caught and turned into a main-thread error reply naming the method.
 * Subclasses reply through postSuccess and postError, which post onto the main looper's handler so
 * those replies reach the Flutter result on the main thread.
 */
package contacts

import android.content.Context
import android.content.OperationApplicationException
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.concurrent.ExecutorService

abstract class ContactsMethodHandler(
    protected val context: Context,
    protected val executor: ExecutorService,
) : MethodHandler {
    protected val mainHandler = Handler(Looper.getMainLooper())

    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        executor.execute {
            // runCatching also catches Errors, not just exceptions, so any Throwable from dispatch
            // is turned into an error reply instead of escaping the executor task.
            runCatching {
                dispatch(call, result)
            }.onFailure { error ->
                mainHandler.post {
                    replyUnexpectedError(result, call, error)
                }
            }
        }
    }

    @Throws(OperationApplicationException::class, RemoteException::class, IOException::class)
    protected abstract fun dispatch(call: MethodCall, result: MethodChannel.Result)

    protected fun postSuccess(result: MethodChannel.Result, value: Any?) {
        mainHandler.post {
            replySuccess(result, value)
        }
    }

    protected fun postError(result: MethodChannel.Result, message: String) {
        mainHandler.post {
            replyError(result, message)
        }
    }

    companion object {
        private fun replyUnexpectedError(
            result: MethodChannel.Result,
            call: MethodCall,
            error: Throwable,
        ) {
            // The message has the form "Failed to handle <method>: <message>", and an exception
            // without a message prints as null.
            result.error(
                "flutter_contacts_error",
                "Failed to handle ${call.method}: ${error.message}",
                null,
            )
        }

        private fun replyError(result: MethodChannel.Result, message: String) {
            result.error("flutter_contacts_error", message, null)
        }

        private fun replySuccess(result: MethodChannel.Result, value: Any?) {
            result.success(value)
        }
    }
}
