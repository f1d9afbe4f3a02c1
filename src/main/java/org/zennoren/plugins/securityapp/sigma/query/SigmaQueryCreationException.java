package org.zennoren.plugins.securityapp.sigma.query;

/**
 * A Sigma detection could not be turned into a query string.
 */
public class SigmaQueryCreationException extends Exception {
    public SigmaQueryCreationException(String message) {
        super(message);
    }
}
