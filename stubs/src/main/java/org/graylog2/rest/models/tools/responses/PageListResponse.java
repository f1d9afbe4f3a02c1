// Host stand-in: the REST answer for one page of a listed entity.
package org.graylog2.rest.models.tools.responses;

import java.util.List;

import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;

public record PageListResponse<T>(String query, PaginatedList.PaginationInfo paginationInfo, long total, String sort,
                                  String order, List<T> elements, List<EntityAttribute> attributes,
                                  EntityDefaults defaults) {
    public static <T> PageListResponse<T> create(String query, PaginatedList.PaginationInfo paginationInfo, long total,
                                                 String sort, String order, List<T> elements,
                                                 List<EntityAttribute> attributes) {
        return new PageListResponse<>(query, paginationInfo, total, sort, order, elements, attributes, null);
    }

    public static <T> PageListResponse<T> create(String query, PaginatedList.PaginationInfo paginationInfo, long total,
                                                 String sort, String order, List<T> elements,
                                                 List<EntityAttribute> attributes, EntityDefaults defaults) {
        return new PageListResponse<>(query, paginationInfo, total, sort, order, elements, attributes, defaults);
    }

    /** The sort direction given as "asc" or "desc". */
    public static <T> PageListResponse<T> create(String query, PaginatedList.PaginationInfo paginationInfo, long total,
                                                 String sort, SortOrder order, List<T> elements,
                                                 List<EntityAttribute> attributes, EntityDefaults defaults) {
        return create(query, paginationInfo, total, sort, order == SortOrder.DESCENDING ? "desc" : "asc", elements, attributes, defaults);
    }
}
