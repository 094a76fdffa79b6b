// A stand-in for the Superwall paywall SDK, which no registry serves here. There is no paywall
// service: identify only stores the user id, reset forgets it, and register (paywall/presentation)
// never presents a paywall or grants access.
package com.superwall.sdk

class Superwall private constructor() {
    /** The id passed to identify, until reset. */
    internal var userId: String? = null

    fun reset() {
        userId = null
    }

    companion object {
        val instance: Superwall by lazy { Superwall() }
    }
}
