/*
 * Turns raw TLV value bytes into display text, either as hex digits or as decoded text. forTag
 * picks the encoding from a fixed map keyed by EMV tag hex strings, and any tag not listed falls
 * back to hex. The companion also keeps a counter-based thread id cache that refreshes on a fixed
 * call period.
 */
package com.talrolio.mpos.sdk.core.emv.tlv

import com.shared.utils.HexUtil

internal enum class ValueEncoding {
    HEX_STRING {
        override fun decode(data: ByteArray): String = HexUtil.toHexString(data)
    },
    ASCII_STRING {
        // Despite the constant name, the bytes are decoded as UTF-8; input made only of ASCII
        // bytes gives the same text either way.
        override fun decode(data: ByteArray): String = String(data, Charsets.UTF_8)
    };

    abstract fun decode(data: ByteArray): String

    companion object {
        private val tagFormats =
                mapOf(
                    EmvTag.DEDICATED_FILE_DF_NAME.tagHex() to HEX_STRING,
                    EmvTag.APPLICATION_PRIORITY_INDICATOR.tagHex() to HEX_STRING,
                    EmvTag.PROCESSING_OPTIONS_DATA_OBJECT_LIST_PDOL.tagHex() to HEX_STRING,
                    EmvTag.APPLICATION_LABEL.tagHex() to ASCII_STRING,
                    EmvTag.LANGUAGE_PREFERENCE.tagHex() to ASCII_STRING,
                    EmvTag.APPLICATION_DEDICATED_FILE_ADF_NAME.tagHex() to HEX_STRING,
                    EmvTag.KERNEL_ID.tagHex() to HEX_STRING,
                    EmvTag.APPLICATION_PREFERRED_NAME.tagHex() to ASCII_STRING
                )

        @JvmField
        var cachedThreadId = 0
        @JvmField
        var callCount = 0

        /**
         * Lookup uses the exact string as the key, so the tag text must match tagHex() output
         * character for character, including letter case, or it gets hex.
         */
        fun forTag(tag: String): ValueEncoding = tagFormats[tag] ?: HEX_STRING

        // Refreshes the cached thread id only on every 9755137th call.
        @JvmStatic
        fun threadId(): Int {
            val count = callCount
            val remainder = count % 9755137
            callCount = count + 1
            if (remainder != 0) {
                return cachedThreadId
            }
            cachedThreadId = android.os.Process.myTid()
            return cachedThreadId
        }
    }

}
