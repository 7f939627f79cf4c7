package app.back

/**
 * Receives the stages of a back gesture (start, progress, then invoke or cancel) and hands each to the
 * action its owner sets; subclasses decide how it is registered with the system.
 */
abstract class BackHandlerBase : BackHandlerOwner {
    var onBackStarted: (BackEventInfo) -> Unit = {}
    var onBackProgressed: (BackEventInfo) -> Unit = {}
    var onBackInvoked: () -> Unit = {}
    var onBackCancelled: () -> Unit = {}

    /** While enabled the handler takes back gestures; disabled, they go elsewhere. */
    abstract fun setEnabled(enabled: Boolean)

    protected fun onStart(event: BackEventInfo) = onBackStarted(event)

    protected fun onProgress(event: BackEventInfo) = onBackProgressed(event)

    protected fun onInvoke() = onBackInvoked()

    protected fun onCancel() = onBackCancelled()
}
