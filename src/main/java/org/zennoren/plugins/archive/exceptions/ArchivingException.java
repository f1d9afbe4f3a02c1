package org.zennoren.plugins.archive.exceptions;

/**
 * An archive could not be written, read or restored.
 */
public class ArchivingException extends Exception {
    public ArchivingException(String message) {
        super(message);
    }

    public ArchivingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArchivingException(Throwable cause) {
        super(cause);
    }
}
