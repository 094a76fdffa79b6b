/*
 * Pairs a DF Name TLV with an optional, generically typed proprietary template compared by value,
 * and offers a static int transform whose implementation is fetched reflectively from
 * MethodRegistry, either cached or loaded.
 */
package com.sdk.emv

import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.s.ds.Clearable
import com.sdk.reflect.MethodRegistry
import java.lang.reflect.Method

internal
class FciTemplate<ProprietaryTemplateData : Clearable>(

        /**
         * DF Name object.
         */
        val dfName: Tlv,
        /**
         * Parent object for the FCI definition.
         */
        val fciProprietaryTemplate: ProprietaryTemplateData?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FciTemplate<*>

        if (dfName != other.dfName) return false
        if (fciProprietaryTemplate != other.fciProprietaryTemplate) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dfName.hashCode()
        // A null template adds 0, so the hash then comes from dfName alone.
        result = 31 * result + (fciProprietaryTemplate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FciTemplate(dfName=$dfName, fciProprietaryTemplate=$fciProprietaryTemplate)"
    }
    companion object {
        /**
         * Looks up the target method (cached or freshly loaded) and invokes it statically with [value].
         */
        @JvmStatic
        fun transformInt(value: Int): Int {
            try {
                val args = arrayOf<Any?>(value)
                val cached = MethodRegistry.get(-830942193)
                // Without a cached Method, MethodRegistry.load supplies one that takes a single
                // Integer.TYPE parameter; invoke gets a null receiver, so the target must be
                // static, and its boxed result is cast to Int.
                return ((cached ?: MethodRegistry.load(View.resolveSize(0, 0) + 28,
                        53876 - ExpandableListView.getPackedPositionGroup(0L),
                        (39070 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)).toChar(), -43512084, false, "c",
                        arrayOf<Class<*>>(Integer.TYPE))) as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                // Method.invoke wraps failures thrown by the target, so the underlying cause is
                // rethrown; a throwable without a cause propagates as is.
                val cause = e.cause
                if (cause != null) {
                    throw cause
                }
                throw e
            }
        }
    }
}
