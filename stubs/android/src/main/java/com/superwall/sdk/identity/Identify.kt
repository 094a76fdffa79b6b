// A stand-in for the Superwall SDK's identify, which no registry serves here: it stores the user id
// on the stand-in Superwall and tells no server.
package com.superwall.sdk.identity

import com.superwall.sdk.Superwall

fun Superwall.identify(userId: String) {
    this.userId = userId
}
