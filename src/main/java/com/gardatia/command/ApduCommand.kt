/*
 * Wraps an ApduRequest, its response parser and context as a Connect, and Dashboard returns the
 * ResponseHandler kept in a Lazy field.
 */
package com.gardatia.command

import com.talrolio.mpos.sdk.card.apdu.base.ApduRequest
import com.talrolio.mpos.sdk.card.apdu.base.Connect
import com.gardatia.data.CommandContext
import com.gardatia.parser.CommandResponseParser
import com.s.util.LazyFactory

internal class ApduCommand(request: ApduRequest, responseParser: CommandResponseParser, context: CommandContext) : Connect(request, responseParser, context) {

    /**
     * Built through LazyFactory instead of in the constructor.
     */
    private val responseHandler: Lazy<ResponseHandler> = LazyFactory.create { ResponseHandler() }

    override fun Dashboard(): Any = responseHandler.value
}
