package org.zennoren.plugins.files;

/**
 * A stored file could not be read, written or removed.
 */
public class FileOperationException extends Exception {
    public FileOperationException(String message) {
        super(message);
    }

    public FileOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
