// Host stand-in: the REST answer for one page of a list, the entries under the list's own key.
package org.graylog2.rest.models;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.graylog2.database.PaginatedList;

public class PaginatedResponse<T> {
    private final String listKey;
    private final PaginatedList<T> list;

    private PaginatedResponse(String listKey, PaginatedList<T> list) {
        this.listKey = listKey;
        this.list = list;
    }

    public static <T> PaginatedResponse<T> create(String listKey, PaginatedList<T> list) {
        return new PaginatedResponse<>(listKey, list);
    }

    @JsonValue
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("total", list.pagination().total());
        map.put("count", list.pagination().count());
        map.put("page", list.pagination().page());
        map.put("per_page", list.pagination().perPage());
        list.grandTotal().ifPresent(grandTotal -> map.put("grand_total", grandTotal));
        map.put(listKey, List.copyOf(list));
        return map;
    }
}
