package app.back

/**
 * Hands each stage of a back gesture to the [owner] it reports to; subclasses decide how it is
 * registered with the system.
 */
abstract class BackHandlerBase {
    var owner: BackHandlerOwner? = null

    /** While enabled the handler takes back gestures; disabled, they go elsewhere. */
    abstract fun setEnabled(enabled: Boolean)

    protected fun onStart(event: BackEventInfo) {
        owner?.onBackStarted(event)
    }

    protected fun onProgress(event: BackEventInfo) {
        owner?.onBackProgressed(event)
    }

    protected fun onCancel() {
        owner?.onBackCancelled()
    }

    protected fun onInvoke() {
        owner?.onBackInvoked()
    }
}
