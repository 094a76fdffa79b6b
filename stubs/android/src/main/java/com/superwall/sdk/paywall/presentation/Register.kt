// A stand-in for the Superwall SDK's register and PaywallPresentationHandler, which no registry
// serves here. No paywall can be configured or shown, so register never presents one and never
// grants the gated feature: it reports the failure through the handler's onError, and the app's own
// fallback (its subscription screen) takes over.
package com.superwall.sdk.paywall.presentation

import com.superwall.sdk.Superwall

fun Superwall.register(placement: String, handler: PaywallPresentationHandler? = null) {
    handler?.errorHandler?.invoke(IllegalStateException("No paywall is available for placement \"$placement\""))
}

class PaywallPresentationHandler {
    internal var errorHandler: ((Throwable) -> Unit)? = null

    /** Never called here: no paywall is presented. */
    fun onPresent(handler: (PaywallInfo) -> Unit) {}

    /** Never called here: no paywall is presented, so none is dismissed. */
    fun onDismiss(handler: (PaywallInfo, PaywallResult) -> Unit) {}

    fun onError(handler: (Throwable) -> Unit) {
        errorHandler = handler
    }

    /** Never called here: register always ends in onError. */
    fun onSkip(handler: (PaywallSkippedReason) -> Unit) {}
}

/** A presented paywall; none exists here. */
class PaywallInfo private constructor(val name: String)

/** How a presented paywall closed; none exists here. */
class PaywallResult private constructor()

/** Why a paywall was skipped; register never skips here. */
class PaywallSkippedReason private constructor()
