// Host stand-in: a content pack could not be made or installed.
package org.graylog2.contentpacks.exceptions;

public class ContentPackException extends RuntimeException {
    public ContentPackException(String message) {
        super(message);
    }

    public ContentPackException(String message, Throwable cause) {
        super(message, cause);
    }
}
