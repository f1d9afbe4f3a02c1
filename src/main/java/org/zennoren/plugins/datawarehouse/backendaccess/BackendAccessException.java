package org.zennoren.plugins.datawarehouse.backendaccess;

/**
 * A data lake backend cannot be reached or used as required.
 */
public class BackendAccessException extends Exception {
    public BackendAccessException(String message) {
        super(message);
    }

    public BackendAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
