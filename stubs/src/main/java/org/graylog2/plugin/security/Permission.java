// Host stand-in: one permission string with its description.
package org.graylog2.plugin.security;

public record Permission(String permission, String description) {
    public static Permission create(String permission, String description) {
        return new Permission(permission, description);
    }
}
