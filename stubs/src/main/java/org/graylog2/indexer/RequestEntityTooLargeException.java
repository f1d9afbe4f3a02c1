// Host stand-in: the search cluster refused a request too large (HTTP 413).
package org.graylog2.indexer;

public class RequestEntityTooLargeException extends RuntimeException {
    public RequestEntityTooLargeException(String message) {
        super(message);
    }
}
