/*
 * Accepts signed data only if its signature is non-empty and exactly as long as the modulus.
 */
package com.sdk.cda

internal object LengthMatchPredicate : (SignedData) -> Boolean {
    override fun invoke(b: SignedData): Boolean =
        b.signedDynamicData.isNotEmpty() && b.signedDynamicData.size == b.modulus.size
}
