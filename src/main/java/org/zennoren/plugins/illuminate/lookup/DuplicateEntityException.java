package org.zennoren.plugins.illuminate.lookup;

/**
 * A lookup entity that a processing pack installs has a name that another lookup entity already takes.
 */
public class DuplicateEntityException extends Exception {
    public DuplicateEntityException(String message) {
        super(message);
    }
}
