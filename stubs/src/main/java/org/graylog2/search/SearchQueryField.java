// Host stand-in: a field that list search queries may name, with its database field and value type.
package org.graylog2.search;

public record SearchQueryField(String dbField, Type fieldType) {
    public enum Type {
        STRING, OBJECT_ID, INT, LONG, BOOLEAN, DATE
    }

    public static SearchQueryField create(String dbField) {
        return new SearchQueryField(dbField, Type.STRING);
    }

    public static SearchQueryField create(String dbField, Type fieldType) {
        return new SearchQueryField(dbField, fieldType);
    }
}
