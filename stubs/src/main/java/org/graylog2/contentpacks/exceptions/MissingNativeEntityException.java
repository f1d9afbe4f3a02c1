// Host stand-in: an entity that a content pack entity depends on was not installed.
package org.graylog2.contentpacks.exceptions;

import org.graylog2.contentpacks.model.entities.EntityDescriptor;

public class MissingNativeEntityException extends ContentPackException {
    public MissingNativeEntityException(EntityDescriptor descriptor) {
        super("Missing native entity " + descriptor);
    }
}
