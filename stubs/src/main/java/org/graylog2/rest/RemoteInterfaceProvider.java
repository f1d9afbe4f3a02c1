// Host stand-in: Retrofit clients of another node's REST API, sending the caller's credentials.
package org.graylog2.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.HttpHeaders;

import okhttp3.OkHttpClient;

import org.graylog2.cluster.nodes.ServerNodeDto;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RemoteInterfaceProvider {
    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;

    @Inject
    public RemoteInterfaceProvider(ObjectMapper objectMapper, OkHttpClient okHttpClient) {
        this.objectMapper = objectMapper;
        this.okHttpClient = okHttpClient;
    }

    /** The interface against the node's API (its transport address), each request with the Authorization value, if any. */
    public <T> T get(ServerNodeDto node, String authorizationToken, Class<T> interfaceClass) {
        final OkHttpClient client = okHttpClient.newBuilder()
                .addInterceptor(chain -> chain.proceed(authorizationToken == null ? chain.request()
                        : chain.request().newBuilder().header(HttpHeaders.AUTHORIZATION, authorizationToken).build()))
                .build();
        return new Retrofit.Builder()
                .baseUrl(node.getTransportAddress())
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build()
                .create(interfaceClass);
    }
}
