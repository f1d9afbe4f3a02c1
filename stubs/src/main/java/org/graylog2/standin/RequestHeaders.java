// Host stand-in: the headers of the request the current thread serves, for resources made once (singletons).
package org.graylog2.standin;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Its filter keeps each request's context for the thread that serves it, until the response. */
public class RequestHeaders implements HttpHeaders {
    private static final ThreadLocal<ContainerRequestContext> CURRENT = new ThreadLocal<>();

    private static ContainerRequestContext request() {
        final ContainerRequestContext request = CURRENT.get();
        if (request == null) {
            throw new IllegalStateException("No request is served on this thread");
        }
        return request;
    }

    @Override
    public List<String> getRequestHeader(String name) {
        return request().getHeaders().get(name);
    }

    @Override
    public String getHeaderString(String name) {
        return request().getHeaderString(name);
    }

    @Override
    public MultivaluedMap<String, String> getRequestHeaders() {
        return request().getHeaders();
    }

    @Override
    public List<MediaType> getAcceptableMediaTypes() {
        return request().getAcceptableMediaTypes();
    }

    @Override
    public List<Locale> getAcceptableLanguages() {
        return request().getAcceptableLanguages();
    }

    @Override
    public MediaType getMediaType() {
        return request().getMediaType();
    }

    @Override
    public Locale getLanguage() {
        return request().getLanguage();
    }

    @Override
    public Map<String, Cookie> getCookies() {
        return request().getCookies();
    }

    @Override
    public Date getDate() {
        return request().getDate();
    }

    @Override
    public int getLength() {
        return request().getLength();
    }

    @PreMatching
    public static class Filter implements ContainerRequestFilter, ContainerResponseFilter {
        @Override
        public void filter(ContainerRequestContext request) {
            CURRENT.set(request);
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            CURRENT.remove();
        }
    }
}
