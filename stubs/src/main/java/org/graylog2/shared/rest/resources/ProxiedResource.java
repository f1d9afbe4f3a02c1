// Host stand-in: base of resources that pass a request on to other nodes with the caller's credentials.
package org.graylog2.shared.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.HttpHeaders;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.graylog2.cluster.NodeService;
import org.graylog2.rest.RemoteInterfaceProvider;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

public abstract class ProxiedResource extends RestResource {
    private static final ObjectMapper ERROR_READER = new ObjectMapper();

    private final HttpHeaders httpHeaders;
    private final NodeService nodeService;
    private final RemoteInterfaceProvider remoteInterfaceProvider;
    private final ExecutorService executor;

    /** The headers are those of the request being served; the executor runs the calls to other nodes. */
    protected ProxiedResource(HttpHeaders httpHeaders, NodeService nodeService, RemoteInterfaceProvider remoteInterfaceProvider,
                              ExecutorService executorService) {
        this.httpHeaders = httpHeaders;
        this.nodeService = nodeService;
        this.remoteInterfaceProvider = remoteInterfaceProvider;
        this.executor = executorService;
    }

    /** The credentials the request came with (its Authorization header); null when it has none. */
    public static String authenticationToken(HttpHeaders httpHeaders) {
        return httpHeaders.getHeaderString(HttpHeaders.AUTHORIZATION);
    }

    /**
     * Makes the call on the leader node's API with the caller's credentials and waits for its reply. A failed
     * connection throws its IOException.
     */
    protected <RemoteInterfaceType, ResponseType> NodeResponse<ResponseType> requestOnLeader(
            Function<RemoteInterfaceType, Call<ResponseType>> remoteInterfaceFunction, Class<RemoteInterfaceType> interfaceClass) throws IOException {
        final RemoteInterfaceType remote = remoteInterfaceProvider.get(nodeService.leader(), authenticationToken(httpHeaders), interfaceClass);
        final Call<ResponseType> call = remoteInterfaceFunction.apply(remote);
        try {
            return NodeResponse.create(executor.submit(call::execute).get());
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException ioException) {
                throw ioException;
            }
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            call.cancel();
            throw new InterruptedIOException("Interrupted waiting for the leader");
        }
    }

    /** A node's reply: its status, and its entity or, for a failure, its error body (as JSON where it is JSON). */
    public static final class NodeResponse<ResponseType> {
        private final int code;
        private final Object body;

        private NodeResponse(int code, Object body) {
            this.code = code;
            this.body = body;
        }

        static <ResponseType> NodeResponse<ResponseType> create(Response<ResponseType> response) throws IOException {
            if (response.isSuccessful()) {
                return new NodeResponse<>(response.code(), response.body());
            }
            try (ResponseBody errorBody = response.errorBody()) {
                final String error = errorBody == null ? "" : errorBody.string();
                if (error.isEmpty()) {
                    return new NodeResponse<>(response.code(), null);
                }
                try {
                    return new NodeResponse<>(response.code(), ERROR_READER.readTree(error));
                } catch (JsonProcessingException notJson) {
                    return new NodeResponse<>(response.code(), error);
                }
            }
        }

        public int code() {
            return code;
        }

        public Object body() {
            return body;
        }
    }
}
