// Host stand-in: the series counting messages, or the messages that have a field when one is given.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public record Count(String id, @Nullable String field) implements SeriesSpec {
    public static final String NAME = "count";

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

        public Count build() {
            return new Count(id, field);
        }
    }
}
