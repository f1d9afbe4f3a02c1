// Host stand-in: the lowest server version a content pack entity needs.
package org.graylog2.contentpacks.model.constraints;

import org.graylog2.plugin.Version;

public record GraylogVersionConstraint(Version version) implements Constraint {
    public static GraylogVersionConstraint of(Version version) {
        return new GraylogVersionConstraint(version);
    }
}
