package midanix.ridemeter.screens.base.uistate

import android.content.Context
import androidx.annotation.StringRes

/**
 * A sealed class to represent a string that can either be a direct value or a reference to a string resource.
 */
sealed class StringWrapper {
    /**
     * A direct string value.
     */
    data class Direct(val value: String) : StringWrapper()

    /**
     * A reference to a string resource, with optional format arguments.
     * If formatArgs contains StringWrapper objects, they will be resolved before formatting.
     */
    class Resource(@StringRes val resId: Int, val formatArgs: Array<out Any> = emptyArray()) : StringWrapper() {
        /**
         * Arrays compare by reference, so equality and hashing use the array contents; otherwise
         * two Resources with the same arguments would be unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Resource
            if (resId != other.resId) return false
            if (!formatArgs.contentEquals(other.formatArgs)) return false
            return true
        }

        override fun hashCode(): Int {
            var result = resId
            result = 31 * result + formatArgs.contentHashCode()
            return result
        }

        override fun toString(): String {
            return "Resource(resId=$resId, formatArgs=${formatArgs.contentToString()})"
        }
    }

    /**
     * Resolves the StringWrapper to a String using the provided context.
     */
    fun resolve(context: Context): String {
        return when (this) {
            is Direct -> value
            is Resource -> {
                // With no arguments the string is returned without formatting, so a literal
                // percent sign in the resource stays as written.
                if (formatArgs.isEmpty()) {
                    context.getString(resId)
                } else {
                    // Nested wrappers are resolved recursively first, so a Resource can take a
                    // Direct or another Resource as an argument.
                    val args = formatArgs.map { arg ->
                        if (arg is StringWrapper) arg.resolve(context) else arg
                    }.toTypedArray()
                    // Spread so that each argument fills one format slot in order, instead of the
                    // whole array being passed as one argument.
                    context.getString(resId, *args)
                }
            }
        }
    }

    companion object {
        /**
         * Helper to create a StringWrapper from a raw string.
         */
        fun fromString(value: String): StringWrapper = Direct(value)

        /**
         * Helper to create a StringWrapper from a resource ID and optional format arguments.
         */
        fun fromResource(@StringRes resId: Int, vararg formatArgs: Any): StringWrapper =
            Resource(resId, arrayOf(*formatArgs))
    }
}
