// Host stand-in: a value of a content pack parameter.
package org.graylog2.contentpacks.model.entities.references;

public record ValueReference(String value) {
}
