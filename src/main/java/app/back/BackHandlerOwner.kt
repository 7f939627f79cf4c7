package app.back

/**
 * Receives the stages of a back gesture: started, progressed, then cancelled or invoked. A view keeps
 * one under its back-handler tag.
 */
interface BackHandlerOwner {
    fun onBackStarted(event: BackEventInfo)

    fun onBackProgressed(event: BackEventInfo)

    fun onBackCancelled()

    fun onBackInvoked()
}
