/*
 * Wraps given bytes as the single "file" part of a multipart/form-data body and sends it through
 * an in-memory Jersey application. The caller's function then runs on the parsed part inside the
 * resource method. receive puts the function into static fields, Receiver reads it and writes back
 * a result or error, and receive returns the result or rethrows the error. Static synchronized
 * locking on the class keeps concurrent callers from overwriting each other's call, result and
 * error.
 */
package org.zennoren.plugins.securityapp.sigma;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Hands a file part to a call as Jersey receives it from a multipart request, in memory.
 */
final class Multipart {
    /**
     * Built once and shared by every call. MultiPartFeature must be registered, or Jersey cannot
     * bind the FormDataMultiPart parameter.
     */
    private static final ApplicationHandler HANDLER = new ApplicationHandler(new ResourceConfig(Receiver.class).register(MultiPartFeature.class));
    private static Function<FormDataBodyPart, ?> call;
    private static Object result;
    private static RuntimeException error;

    private Multipart() {
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> T receive(byte[] content, String mediaType, String fileName, Function<FormDataBodyPart, T> call) throws Exception {
        Multipart.call = call;
        // Reset so that a result or error from an earlier call is never returned again.
        result = null;
        error = null;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each header line ends in CRLF, and a blank line separates the headers from the raw
        // content, as the multipart format requires.
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: "
                + mediaType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        final ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"), URI.create("http://localhost/"), "POST",
                null, new MapPropertiesDelegate(), HANDLER.getConfiguration());
        // The boundary here must match the "b0undary" delimiters written into the body, or no part
        // is found.
        request.getHeaders().putSingle("Content-Type", "multipart/form-data; boundary=b0undary");
        request.setEntityStream(new ByteArrayInputStream(body.toByteArray()));
        // get() blocks until the request completes, so result and error are set before they are
        // read below.
        HANDLER.apply(request).get();
        // Receiver catches RuntimeExceptions from the function, so the caller gets that exception
        // here instead of an error response.
        if (error != null) {
            throw error;
        }
        return (T) result;
    }

    @Path("/")
    public static class Receiver {
        @POST
        @Consumes(MediaType.MULTIPART_FORM_DATA)
        public void receive(FormDataMultiPart multiPart) {
            try {
                // "file" matches the name given in the Content-Disposition header that receive
                // writes.
                result = call.apply(multiPart.getField("file"));
            } catch (RuntimeException e) {
                error = e;
            }
        }
    }
}
