/*
 * Holds kernel data together with a processor, and offers a static entry point that calls a method
 * found by reflection. toString renders the instance through JsonUtil.toJson2 rather than the
 * generated data-class text.
 */
package com.gardatia.context

import android.view.View
import android.view.ViewConfiguration
import com.talrolio.mpos.sdk.transaction.processing.As
import com.gardatia.data.KernelData
import com.gardatia.reflect.ReflectionCache
import com.s.util.JsonUtil
import java.lang.reflect.Method

data class ProcessingContext(val kernelData: KernelData, val processor: As) {

    override fun toString(): String {
        return JsonUtil.toJson2(this)
    }

    companion object {
        // Looks up the target method (resolving it when not cached) and invokes it, rethrowing the underlying cause
        @JvmStatic
        fun dispatch(first: Any?, second: Any?) {
            try {
                // A cached Method is reused when present; otherwise resolve builds one from fixed
                // arguments and two Any parameter types. It is invoked with a null receiver, so it
                // must be static.
                val cached = ReflectionCache.cached(1955233181)
                ((cached ?: ReflectionCache.resolve(28 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                        (ViewConfiguration.getJumpTapTimeout() shr 16) + 3062,
                        (35015 - View.MeasureSpec.makeMeasureSpec(0, 0)).toChar(), 1201317758, false, "d",
                        arrayOf<Class<*>>(Any::class.java, Any::class.java))) as Method).invoke(null, first, second)
            } catch (e: Throwable) {
                // Reflection wraps errors from the target in InvocationTargetException; throwing
                // its cause surfaces the target's own exception, and an error with no cause is
                // rethrown as is.
                throw e.cause ?: e
            }
        }
    }
}
