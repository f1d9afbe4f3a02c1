package org.zennoren.plugins.illuminate.bundle;

/**
 * The bundle is the enabled one, so the operation (such as deleting it) is refused.
 */
public class BundleEnabledException extends RuntimeException {
    public BundleEnabledException(String message) {
        super(message);
    }
}
