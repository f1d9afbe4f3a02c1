/*
 * Registered as a JAX-RS provider, it turns a TooManyRequestsException raised while serving a
 * request into an HTTP 429 response with a JSON body of type "ApiError" that carries the
 * exception's message.
 */
package org.zennoren.plugins.securityapp.exceptions;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

import org.graylog2.indexer.TooManyRequestsException;

/**
 * Answers the search cluster's refusal with HTTP 429 and its message.
 */
@Provider
public class TooManyRequestsExceptionMapper implements ExceptionMapper<TooManyRequestsException> {
    @Override
    public Response toResponse(TooManyRequestsException exception) {
        // Map.of throws on null values, so String.valueOf keeps an exception with no message from
        // breaking the mapping; the body then reads "null".
        return Response.status(Response.Status.TOO_MANY_REQUESTS).type(MediaType.APPLICATION_JSON)
                .entity(Map.of("type", "ApiError", "message", String.valueOf(exception.getMessage()))).build();
    }
}
