// Stand-in for the vendor's licence server: it answers every request with a refusal.
package org.graylog2.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RefusingLicenseServer {
    private RefusingLicenseServer() {
    }

    public static HttpServer start(String bindAddress, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        // Every path and method gets the same 403 reply; the request body is never read.
        server.createContext("/", exchange -> {
            final byte[] body = "{\"message\":\"licence server stand-in: request refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
