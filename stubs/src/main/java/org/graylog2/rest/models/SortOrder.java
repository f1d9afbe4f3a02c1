// Host stand-in: the direction of a sorted list.
package org.graylog2.rest.models;

import com.mongodb.client.model.Sorts;

import java.util.Locale;

import org.bson.conversions.Bson;

public enum SortOrder {
    ASCENDING, DESCENDING;

    /** "desc" and "descending" sort descending; anything else ascending. */
    public static SortOrder fromString(String order) {
        final String value = order == null ? "" : order.toLowerCase(Locale.ROOT);
        return value.equals("desc") || value.equals("descending") ? DESCENDING : ASCENDING;
    }

    public Bson toBsonSort(String field) {
        return this == DESCENDING ? Sorts.descending(field) : Sorts.ascending(field);
    }
}
