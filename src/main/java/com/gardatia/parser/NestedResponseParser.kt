/*
 * Base for parsers whose result holds a nested payload, which is passed to a child ResponseParser
 * that may be null.
 */
package com.gardatia.parser

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv

internal abstract class NestedResponseParser<Result: Any, ChildResult : Any>(private val childParser: ResponseParser<ChildResult>?) :
        ResponseParser<Result> {

    /**
     * With no child parser, parseChild always returns null.
     */
    constructor() : this(null)
    
    protected fun parseChild(content: ByteArray) = childParser?.parse(content)

    protected companion object {
        @JvmStatic
        protected fun List<Tlv>.findTlv(tag: String) = find { tlv -> tlv.tag == tag } ?: Tlv(tag)
    }
}
