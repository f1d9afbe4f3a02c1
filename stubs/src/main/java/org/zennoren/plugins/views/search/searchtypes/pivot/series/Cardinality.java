// Host stand-in: the series counting the distinct values of a field.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public record Cardinality(String id, String field) implements SeriesSpec {
    public static final String NAME = "card";

    @Override
    public String type() {
        return NAME;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String field;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder field(String field) {
            this.field = field;
            return this;
        }

        public Cardinality build() {
            return new Cardinality(id, field);
        }
    }
}
