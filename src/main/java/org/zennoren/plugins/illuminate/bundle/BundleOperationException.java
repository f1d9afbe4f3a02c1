package org.zennoren.plugins.illuminate.bundle;

/**
 * A bundle operation that cannot be done: a duplicate version, an unreadable or invalid bundle,
 * a missing bundle for an install, or development mode.
 */
public class BundleOperationException extends RuntimeException {
    public BundleOperationException(String message) {
        super(message);
    }

    public BundleOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
