package org.zennoren.plugins.customization.storage;

/**
 * A customization record could not be stored.
 */
public class CustomizationStorageException extends Exception {
    public CustomizationStorageException(String message) {
        super(message);
    }
}
