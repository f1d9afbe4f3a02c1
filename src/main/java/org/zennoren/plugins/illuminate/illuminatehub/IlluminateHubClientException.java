package org.zennoren.plugins.illuminate.illuminatehub;

/**
 * Illuminate Hub could not be reached, or answered a request with an error.
 */
public class IlluminateHubClientException extends RuntimeException {
    public IlluminateHubClientException(String message) {
        super(message);
    }

    public IlluminateHubClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
