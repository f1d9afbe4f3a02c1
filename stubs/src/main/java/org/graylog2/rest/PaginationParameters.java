// Host stand-in: the paging, query and sort parameters of a paged list request (a JAX-RS @BeanParam).
package org.graylog2.rest;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

public class PaginationParameters {
    @QueryParam("page")
    @DefaultValue("1")
    private int page;

    @QueryParam("per_page")
    @DefaultValue("50")
    private int perPage;

    @QueryParam("query")
    @DefaultValue("")
    private String query;

    @QueryParam("sort")
    @DefaultValue("")
    private String sortBy;

    @QueryParam("order")
    @DefaultValue("asc")
    private String order;

    /** The page number, from 1. */
    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    public String getQuery() {
        return query;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getOrder() {
        return order;
    }
}
