// Host stand-in: one attribute of a listed entity, telling clients and the query parser how to use it.
package org.graylog2.rest.resources.entities;

import org.graylog2.search.SearchQueryField;

public record EntityAttribute(String id, String title, SearchQueryField.Type type, boolean sortable, boolean filterable,
                              boolean searchable) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String title;
        private SearchQueryField.Type type = SearchQueryField.Type.STRING;
        private boolean sortable = true;
        private boolean filterable;
        private boolean searchable;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder type(SearchQueryField.Type type) {
            this.type = type;
            return this;
        }

        public Builder sortable(boolean sortable) {
            this.sortable = sortable;
            return this;
        }

        public Builder filterable(boolean filterable) {
            this.filterable = filterable;
            return this;
        }

        public Builder searchable(boolean searchable) {
            this.searchable = searchable;
            return this;
        }

        public EntityAttribute build() {
            return new EntityAttribute(id, title, type, sortable, filterable, searchable);
        }
    }
}
