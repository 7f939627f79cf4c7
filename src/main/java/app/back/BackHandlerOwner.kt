package app.back

/**
 * What a view keeps under its back-handler tag: something that handles back gestures for it.
 */
interface BackHandlerOwner
