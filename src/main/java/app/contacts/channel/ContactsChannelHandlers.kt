/*
 * Routes channel calls by method name to a fixed set of handlers, all built with the same context
 * and executor. The class only supplies the name-to-handler map, which RoutingMethodHandler gets
 * through handlers(). Two handlers are public properties so that outside code can reach them
 * directly, and they also appear in the map.
 */
package app.contacts.channel

import android.content.Context
import app.contacts.InsertContactHandler
import app.contacts.PickContactHandler
import app.contacts2.SimContactsHandler
import app.contacts3.BatchUpdateContactsHandler
import app.contacts3.ContactBatchDeleteHandler
import app.contacts3.ContactBatchInsertHandler
import app.contacts3.ContactDeleteHandler
import app.contacts3.ContactInsertHandler
import app.contacts3.ContactsFetchHandler
import app.contacts3.GetContactHandler
import app.contacts3.UpdateContactHandler
import contacts.MethodHandler
import contacts.RoutingMethodHandler
import java.util.concurrent.ExecutorService
import mediastore.AudioQueryHandler

internal class ContactsChannelHandlers(
    private val context: Context,
    private val executor: ExecutorService,
): RoutingMethodHandler() {

    /**
     * Serves the "get" method, which returns the SIM phone book.
     */
    private val contactsHandler: SimContactsHandler = SimContactsHandler(context, executor)

    /** The two handlers that open a system screen need the activity; the plug-in hands it to them. */
    val insertHandler = InsertContactHandler(context, executor)
    val pickHandler = PickContactHandler(context, executor)

    /**
     * Built once; one handler instance serves every call of its method.
     */
    private val handlers: Map<String, MethodHandler> = mapOf(
        "get" to contactsHandler,
        "fetchContacts" to ContactsFetchHandler(context, executor),
        "getContact" to GetContactHandler(context, executor),
        "insertContact" to ContactInsertHandler(context, executor),
        "insertContacts" to ContactBatchInsertHandler(context, executor),
        "updateContact" to UpdateContactHandler(context, executor),
        "updateContacts" to BatchUpdateContactsHandler(context, executor),
        "deleteContact" to ContactDeleteHandler(context, executor),
        "deleteContacts" to ContactBatchDeleteHandler(context, executor),
        "openInsertScreen" to insertHandler,
        "pickContact" to pickHandler,
        "getProfile" to AudioQueryHandler(context, executor),
    )

    /**
     * This hands back the same map on every call, so no handler is rebuilt. Method names missing
     * from the map are left to RoutingMethodHandler.
     */
    override fun handlers(): Map<String, MethodHandler> = handlers

}
