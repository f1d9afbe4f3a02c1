// Host stand-in: a requirement a content pack entity puts on the server that installs it.
package org.graylog2.contentpacks.model.constraints;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** In JSON, {@code {"type": "server-version", "version": {"major": 6, "minor": 0, "patch": 1}}}. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = GraylogVersionConstraint.class, name = "server-version")})
public interface Constraint {
}
