/*
 * Runs one card command: sends the stored request through a connector and fills a new response
 * with mapped content when the validator accepts the reply bytes, or with a mapped error
 * otherwise.
 */
package com.talrolio.mpos.sdk.card.apdu.base;

import com.talrolio.mpos.sdk.card.apdu.error.ApduError;
import com.talrolio.mpos.sdk.card.connectors.CardConnector;
import com.shared.data.DataValidator;
import com.shared.mapping.ResponseMapper;

import org.jetbrains.annotations.NotNull;

public abstract class ApduCommand<Data, Response extends ApduResponse<Content, Error>, Content, Error extends ApduError>
        implements CardExecutable {

    private final ApduRequest<Data> request;
    private final ResponseMapper<Content, Error> responseMapper;
    private final DataValidator<byte[]> validator;

    public ApduCommand(@NotNull ApduRequest<Data> request,
                   @NotNull ResponseMapper<Content, Error> responseMapper,
                   @NotNull DataValidator<byte[]> validator) {
        this.request = request;
        this.responseMapper = responseMapper;
        this.validator = validator;
    }

    @Override
    public final Object execute(@NotNull CardConnector connector) {
        // createResponse must return an ApduResponse, or this cast throws ClassCastException.
        Response response = (Response) createResponse();
        ApduResponse rawResponse = connector.execute(request);

        if (rawResponse != null) {
            // The validator sees the raw reply content, and its verdict alone picks content or
            // error.
            if (((DataValidator) validator).isValid(rawResponse.getContent())) {
                Content content = responseMapper.mapContent((byte[]) rawResponse.getContent());
                response.setContent(content);
            } else {
                Error error = responseMapper.mapError((byte[]) rawResponse.getContent());
                response.setError(error);
            }
        } else {
            // No reply at all is mapped as an error from null, so mapError must accept null.
            Error error = responseMapper.mapError(null);
            response.setError(error);
        }
        response.isSuccessful();
        return response;
    }


}
