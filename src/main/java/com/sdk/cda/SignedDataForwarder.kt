/*
 * Casts the received object to SignedData and passes it to the next handler.
 */
package com.sdk.cda

import com.sdk.chain.Chain
import com.app.chain.Handler2

class SignedDataForwarder : Handler2 {
    override fun handle(chain: Chain, o: Any?) {
        chain.proceed(o as SignedData)
    }
}
