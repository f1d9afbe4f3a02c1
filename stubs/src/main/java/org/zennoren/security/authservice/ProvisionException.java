// Host stand-in: a user or team could not be provisioned.
package org.zennoren.security.authservice;

public class ProvisionException extends Exception {
    public ProvisionException(String message, Throwable cause) {
        super(message, cause);
    }
}
