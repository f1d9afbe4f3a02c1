// Host stand-in: the permissions needed to install a content pack entity.
package org.graylog2.contentpacks.model;

import java.util.Optional;
import java.util.Set;

public record EntityPermissions(Set<String> permissions) {
    public static Optional<EntityPermissions> of(String... permissions) {
        return Optional.of(new EntityPermissions(Set.of(permissions)));
    }
}
