// Host stand-in: what an events search asks for: a page of the events matching a query in a time range, sorted.
package org.zennoren.events.search;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

public record EventsSearchParameters(int page, int perPage, TimeRange timerange, String query, EventsSearchFilter filter,
                                     String sortBy, SortDirection sortDirection, String sortUnmappedType) {
    public enum SortDirection {
        ASC, DESC
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return builder().page(page).perPage(perPage).timerange(timerange).query(query).filter(filter).sortBy(sortBy)
                .sortDirection(sortDirection).sortUnmappedType(sortUnmappedType);
    }

    public static class Builder {
        private int page = 1;
        private int perPage = 10;
        private TimeRange timerange;
        private String query = "";
        private EventsSearchFilter filter = EventsSearchFilter.empty();
        private String sortBy = "timestamp";
        private SortDirection sortDirection = SortDirection.DESC;
        private String sortUnmappedType;

        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public Builder perPage(int perPage) {
            this.perPage = perPage;
            return this;
        }

        public Builder timerange(TimeRange timerange) {
            this.timerange = timerange;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder filter(EventsSearchFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder sortBy(String sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public Builder sortDirection(SortDirection sortDirection) {
            this.sortDirection = sortDirection;
            return this;
        }

        /** The type that events lacking the sort field sort as. */
        public Builder sortUnmappedType(String sortUnmappedType) {
            this.sortUnmappedType = sortUnmappedType;
            return this;
        }

        public EventsSearchParameters build() {
            return new EventsSearchParameters(page, perPage, timerange, query, filter, sortBy, sortDirection, sortUnmappedType);
        }
    }
}
