// Host stand-in: the host's checked exception for a stored entity that is not there.
package org.graylog2.database;

public class NotFoundException extends Exception {
    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }
}
