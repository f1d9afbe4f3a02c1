// Host stand-in: a requirement a content pack entity puts on the server that installs it.
package org.graylog2.contentpacks.model.constraints;

public interface Constraint {
}
