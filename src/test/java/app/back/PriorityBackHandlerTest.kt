package app.back

import android.view.View
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PriorityBackHandlerTest {
    private val calls = mutableListOf<String>()
    private var registered: OnBackInvokedCallback? = null
    private val dispatcher = object : OnBackInvokedDispatcher {
        override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) {
            calls += "register $priority"; registered = callback
        }
        override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) { calls += "unregister" }
    }

    @Test
    fun itRegistersOnceAtOverlayPriorityAndHandsOnEachStage() {
        val handler = PriorityBackHandler(dispatcher)
        handler.setEnabled(true)
        handler.setEnabled(true)
        handler.setEnabled(false)
        handler.setEnabled(false)
        assertEquals(listOf("register ${OnBackInvokedDispatcher.PRIORITY_OVERLAY}", "unregister"), calls)

        val stages = mutableListOf<String>()
        handler.onBackInvoked = { stages += "invoked" }
        handler.onBackCancelled = { stages += "cancelled" }
        (registered as OnBackAnimationCallback).apply { onBackInvoked(); onBackCancelled() }
        assertEquals(listOf("invoked", "cancelled"), stages)

        val view = View(RuntimeEnvironment.getApplication())
        view.setBackHandler(handler)
        assertSame(handler, view.getTag(ViewTagKeys.BACK_HANDLER))
        view.setBackHandler(null)
        assertEquals(null, view.getTag(ViewTagKeys.BACK_HANDLER))
    }
}
