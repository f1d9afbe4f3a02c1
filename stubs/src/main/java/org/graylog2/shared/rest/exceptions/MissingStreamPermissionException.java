// Host stand-in: the user may not read streams that a request needs.
package org.graylog2.shared.rest.exceptions;

import java.util.Collection;

public class MissingStreamPermissionException extends RuntimeException {
    public MissingStreamPermissionException(String message, Collection<String> streamsWithMissingPermissions) {
        super(message);
    }
}
