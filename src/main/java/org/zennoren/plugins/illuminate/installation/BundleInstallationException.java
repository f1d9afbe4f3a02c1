/*
 * Carries bundle installation failures as BundleOperationException subclasses, made through static
 * factories that fix the message text. The constructors are protected, so other code reaches them
 * only from this package or a subclass.
 */
package org.zennoren.plugins.illuminate.installation;

import org.zennoren.plugins.illuminate.bundle.BundleOperationException;

/**
 * A bundle or some of its packs could not be installed; the message says why.
 */
public class BundleInstallationException extends BundleOperationException {
    protected BundleInstallationException(String message) {
        super(message);
    }

    protected BundleInstallationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * For version "5.1" the message reads "A bundle with version [5.1] could not be found."; a
     * null version is printed as null.
     */
    public static BundleInstallationException bundleNotFound(String version) {
        return new BundleInstallationException("A bundle with version [" + version + "] could not be found.");
    }

    public static BundleInstallationException noActiveBundleFound() {
        return new BundleInstallationException("No active bundle has been found.");
    }

    public static BundleInstallationException withMessage(String message) {
        return new BundleInstallationException(message);
    }

    /**
     * Keeps the cause and prefixes its message; a cause without a message gives "Bundle
     * installation failed: null".
     */
    public static BundleInstallationException unhandled(Exception cause) {
        return new BundleInstallationException("Bundle installation failed: " + cause.getMessage(), cause);
    }
}
