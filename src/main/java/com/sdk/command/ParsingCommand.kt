/*
 * Extends Connect, passing the request, channel and options through unchanged, and answers
 * Dashboard() with a CommandParser held in a Lazy, so repeated calls return the same parser.
 */
package com.sdk.command

import com.talrolio.mpos.sdk.card.apdu.base.ApduRequest
import com.talrolio.mpos.sdk.card.apdu.base.Connect
import com.sdk.data.CommandOptions
import com.sdk.io.CardChannel
import com.s.util.LazyFactory

internal class ParsingCommand(
    request: ApduRequest,
    channel: CardChannel,
    options: CommandOptions
) : Connect(request, channel, options) {

    private val lazyParser: Lazy<CommandParser> = LazyFactory.create { CommandParser() }

    override fun Dashboard(): Any = lazyParser.value
}
