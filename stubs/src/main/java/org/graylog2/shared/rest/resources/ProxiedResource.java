// Host stand-in: base of resources that pass a request on to other nodes with the caller's credentials.
package org.graylog2.shared.rest.resources;

import jakarta.ws.rs.core.HttpHeaders;

public abstract class ProxiedResource extends RestResource {
    /** The credentials the request came with (its Authorization header); null when it has none. */
    public static String authenticationToken(HttpHeaders httpHeaders) {
        return httpHeaders.getHeaderString(HttpHeaders.AUTHORIZATION);
    }
}
