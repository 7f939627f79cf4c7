package app.contacts.channel

import android.content.Context
import app.contacts2.SimContactsHandler
import contacts.RoutingMethodHandler
import java.util.concurrent.ExecutorService

internal class ContactsChannelHandlers(
    private val context: Context,
    private val executor: ExecutorService,
): RoutingMethodHandler() {

    private val contactsHandler: SimContactsHandler = SimContactsHandler(context, executor)
    /**
     * Only the method name "get" is mapped; one handler instance serves every call.
     */
    private val handlers = mapOf("get" to contactsHandler)

    override fun handlers(): Map<String, SimContactsHandler> = handlers

}
