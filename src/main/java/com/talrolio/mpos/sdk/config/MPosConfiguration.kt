/*
 * Wraps the reader configuration and renders itself as JSON through toString. Its companion also
 * holds a counter-based cache of the calling thread id.
 */
package com.talrolio.mpos.sdk.config

import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration
import com.s.util.JsonUtil

data class MPosConfiguration(
        val readerConfiguration: ReaderConfiguration
) {
    override fun toString(): String {
        return JsonUtil.toJson2(this)
    }

    companion object {
        @JvmField
        var cachedThreadId = 0
        @JvmField
        var callCount = 0

        // Refreshes the cached thread id only on every 7234207th call.
        @JvmStatic
        fun threadId(): Int {
            val count = callCount
            // With a modulus of 7234207, call 0 reads the thread id, calls 1 through 7234206
            // return the cached value, and call 7234207 reads it again.
            val remainder = count % 7234207
            callCount = count + 1
            if (remainder != 0) {
                return cachedThreadId
            }
            cachedThreadId = android.os.Process.myTid()
            return cachedThreadId
        }
    }
}
