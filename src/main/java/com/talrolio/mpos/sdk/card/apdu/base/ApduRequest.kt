package com.talrolio.mpos.sdk.card.apdu.base

import com.sdk.bytes.ByteConvertible
import com.sdk.builder.ByteBuilder
import com.sdk.util.toBytes

/**
 * [ApduRequest] represents any request (command) send to card in a form of APDU command consisting of
 * header [RequestHeader], request data section [RequestData] and expected response length
 */
open class ApduRequest<Data>(
    private val commandHeader: RequestHeader,
    private val requestData: RequestData<Data>? = null,
    private val expectedResponseLength: Int? = null
) : ByteConvertible {

    /**
     * [ApduRequest] hex representation
     */
    override fun toString() = toHexString()

    /**
     * byte representation of this [ApduRequest]
     */
    override fun toByteArray(): ByteArray {
        val data = requestData?.toByteArray()
        // Bytes are laid out as header, Lc (data length as one byte), data, then expected response
        // length. With no request data, null is passed for both Lc and data.
        return ByteBuilder()
            .append(commandHeader.toByteArray())
            .append(data?.size?.toByte())
            .append(data)
            .append(expectedResponseLength?.toBytes())
            .build()
    }
}
