/*
 * Has the same Connect shape as ParsingCommand, but Dashboard() returns a RequestParser held in a
 * Lazy, so every call hands back one parser instance.
 */
package com.sdk.request

import com.talrolio.mpos.sdk.card.apdu.base.ApduRequest
import com.talrolio.mpos.sdk.card.apdu.base.Connect
import com.sdk.data.CommandOptions
import com.sdk.io.CardChannel
import com.s.util.LazyFactory

internal class ParsingRequest(
    request: ApduRequest,
    channel: CardChannel,
    options: CommandOptions
) : Connect(request, channel, options) {

    private val lazyParser: Lazy<RequestParser> = LazyFactory.create { RequestParser() }

    override fun Dashboard(): Any = lazyParser.value
}
