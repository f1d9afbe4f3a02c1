// Host stand-in: the search cluster refused too many requests (HTTP 429).
package org.graylog2.indexer;

public class TooManyRequestsException extends RuntimeException {
    public TooManyRequestsException(String message) {
        super(message);
    }
}
