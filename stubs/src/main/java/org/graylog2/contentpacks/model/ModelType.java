// Host stand-in: the kind and version of a content pack entity.
package org.graylog2.contentpacks.model;

public record ModelType(String name, String version) {
    public static ModelType of(String name, String version) {
        return new ModelType(name, version);
    }
}
