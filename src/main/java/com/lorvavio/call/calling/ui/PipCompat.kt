package com.lorvavio.call.calling.ui

/**
 * The step PiPHelper runs before building picture-in-picture parameters; the platform PiP API needs
 * no preparation, so it does nothing.
 */
object PipCompat {
    fun prepare() {}
}
