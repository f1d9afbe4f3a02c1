package org.zennoren.plugins.illuminate.bundle;

/**
 * No bundle with the requested version is stored.
 */
public class BundleNotFoundException extends RuntimeException {
    public BundleNotFoundException(String message) {
        super(message);
    }
}
