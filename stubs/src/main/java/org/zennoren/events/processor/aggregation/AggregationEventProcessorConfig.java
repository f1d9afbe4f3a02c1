// Host stand-in: an aggregation event definition's config: its search filters, its other settings kept as stored.
package org.zennoren.events.processor.aggregation;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

public record AggregationEventProcessorConfig(@JsonProperty("type") String type,
                                              @JsonProperty("filters") List<UsedSearchFilter> filters,
                                              @JsonAnySetter @JsonAnyGetter Map<String, Object> otherSettings)
        implements EventProcessorConfig {
    public static final String TYPE_NAME = "aggregation-v1";

    public AggregationEventProcessorConfig {
        filters = filters == null ? List.of() : filters;
        otherSettings = otherSettings == null ? new LinkedHashMap<>() : otherSettings;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private final AggregationEventProcessorConfig config;
        private List<UsedSearchFilter> filters;

        private Builder(AggregationEventProcessorConfig config) {
            this.config = config;
            this.filters = config.filters();
        }

        public Builder filters(List<UsedSearchFilter> filters) {
            this.filters = filters;
            return this;
        }

        public AggregationEventProcessorConfig build() {
            return new AggregationEventProcessorConfig(config.type(), filters, config.otherSettings());
        }
    }
}
