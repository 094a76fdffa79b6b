/*
 * Holds the configuration pairs for a PPSE selection together with the SelectResponse written into
 * it by the select step, and offers a static helper that calls a method found through MethodCache.
 * equals and hashCode ignore response, so two contexts with equal combinations compare equal
 * whatever response each received.
 */
package com.gardatia.ppse

import android.os.Process
import android.view.KeyEvent
import android.view.View
import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.transaction.processing.As
import com.gardatia.apdu.SelectResponse
import com.gardatia.entry.DirectoryEntry
import com.gardatia.runtime.MethodCache
import com.gardatia.util.toJson2
import java.lang.reflect.Method

class PpseContext private constructor(
    val combinations: List<Pair<CombinationConfiguration, As>>
) {
    /**
     * PpseSelectStep sets this, and reading it before then throws.
     */
    lateinit var response: SelectResponse
    private val entries: List<DirectoryEntry>? = null

    override fun toString(): String {
        return toJson2(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PpseContext) return false

        if (combinations != other.combinations) return false
        if (entries != other.entries) return false

        return true
    }

    override fun hashCode(): Int {
        var result = combinations.hashCode()
        // A null entries list adds 0 to the hash.
        result = 31 * result + (entries?.hashCode() ?: 0)
        return result
    }


    companion object {
        // Resolves a cached method and invokes it statically, rethrowing the underlying cause.
        @JvmStatic
        fun invokeReflective(input: Any?): Int {
            val args = arrayOf(input)
            try {
                // A cached Method is reused, and resolve runs only when lookup returns null.
                var target = MethodCache.lookup(-1087692491)
                if (target == null) {
                    target =
                        MethodCache.resolve(
                            KeyEvent.getModifierMetaStateMask().toByte() + 38,
                            (31960 - (Process.myTid() shr 22)),
                            (View.combineMeasuredStates(0, 0)).toChar(),
                            (-1942225962),
                            (false),
                            ("w"),
                            arrayOf<Class<*>>(Object::class.java)
                        )
                }

                // The null receiver makes this a static call, and the result is cast to Int, so a
                // target returning any other type fails the cast inside the try.
                return (target as Method).invoke(null, *args) as Int
            } catch (t: Throwable) {
                // Reflection wraps whatever the target throws in InvocationTargetException, so
                // rethrowing the cause gives callers the original exception. Exceptions without a
                // cause, such as a failed cast, are rethrown as caught.
                val tt = t.cause
                if (tt != null) {
                    throw tt
                }
                throw t
            }
        }
    }
}
