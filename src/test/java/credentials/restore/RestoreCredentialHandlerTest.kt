/*
 * Runs RestoreCredentialHandler.executeRestore, and the tests set RestoreCredential.failure to
 * make a request fail with a chosen exception. Each call idles the main looper and then reads
 * delivered, which the callback fills with results and errors. executed counts how many times the
 * executor ran a delivery. The tests check that success returns the request JSON, that each
 * failure becomes its own CreateCredentialException, and that a cancelled signal delivers nothing.
 */
package credentials.restore

import android.os.CancellationSignal
import android.os.Looper
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreateRestoreCredentialRequest
import androidx.credentials.CreateRestoreCredentialResponse
import androidx.credentials.CredentialManagerCallback
import com.google.android.gms.auth.blockstore.restorecredential.RestoreCredential
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import credentials.CreateRestoreCredentialDomException
import credentials.E2eeUnavailableException
import exceptions.CreateCredentialException
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestoreCredentialHandlerTest {
    private val handler = RestoreCredentialHandler(RuntimeEnvironment.getApplication())
    /**
     * Creation options JSON, which the success test expects back unchanged as the response JSON.
     */
    private val json = """{"rp":{"id":"example.com","name":"Example"},"user":{"id":"dXNlcg","name":"ada","displayName":"Ada"},""" +
        """"challenge":"Y2hhbGxlbmdl","pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""
    private val delivered = mutableListOf<Any>()
    private var executed = 0
    /**
     * Counts each run before running it, so executed equals the number of deliveries.
     */
    private val executor = Executor { executed++; it.run() }
    private val callback = object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
        override fun onResult(result: CreateCredentialResponse) { delivered += result }
        override fun onError(e: CreateCredentialException) { delivered += e }
    }

    @After
    fun reset() {
        // failure is static, so leaving it set would make the next test's request fail.
        RestoreCredential.failure = null
    }

    private fun restore(signal: CancellationSignal? = null): List<Any> {
        handler.executeRestore(CreateRestoreCredentialRequest(json), callback, executor, signal)
        // Idling runs anything the handler posted to the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
        return delivered
    }

    private fun failWith(failure: Exception): CreateCredentialException {
        RestoreCredential.failure = failure
        // single() throws unless exactly one delivery arrived, so callers clear delivered between
        // uses.
        return restore().single() as CreateCredentialException
    }

    @Test
    fun aRequestReachesOnResultThroughTheExecutor() {
        val response = restore().single() as CreateRestoreCredentialResponse
        assertEquals(json, response.responseJson)
        assertEquals(1, executed)
    }

    @Test
    fun eachStatusCodeMapsToItsError() {
        val internal = failWith(ApiException(Status(40201, "down")))
        // Each status maps to its own type, and only the message prefix of the first is checked.
        assertTrue(internal is UnknownCredentialException && internal.message!!.startsWith("The restore credential internal service"))
        delivered.clear()
        val dom = failWith(ApiException(Status(40202, "bad")))
        assertTrue(dom is CreateRestoreCredentialDomException)
        assertEquals(CreateRestoreCredentialDomException.TYPE_CREATE_RESTORE_CREDENTIAL_DOM_EXCEPTION + "/" +
            (dom as CreateRestoreCredentialDomException).domError.type, dom.type)
        delivered.clear()
        assertTrue(failWith(ApiException(Status(40203))) is E2eeUnavailableException)
        delivered.clear()
        // Codes without their own mapping end their message with the code.
        assertTrue(failWith(ApiException(Status(17))).message!!.endsWith("status code: 17"))
        delivered.clear()
        // A non-API exception becomes an unknown exception whose message quotes the failure's
        // message.
        val other = failWith(IllegalStateException("boom"))
        assertEquals(UnknownCredentialException.TYPE_UNKNOWN_CREDENTIAL_EXCEPTION, other.type)
        assertTrue(other.message!!.contains("unknown reason, failure: boom"))
        // Five failures give five executor runs, since errors pass through the executor like
        // results.
        assertEquals(5, executed)
    }

    @Test
    fun aCancelledSignalDeliversNothing() {
        assertEquals(emptyList<Any>(), restore(CancellationSignal().apply { cancel() }))
        // Cancelled after the request went out: the answer is dropped too.
        val signal = CancellationSignal()
        handler.executeRestore(CreateRestoreCredentialRequest(json), callback, executor, signal)
        // The signal is cancelled before the main looper is idled, so the reply that follows is
        // dropped; in both cases the executor never runs.
        signal.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), delivered)
        assertEquals(0, executed)
    }
}
