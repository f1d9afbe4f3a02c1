// Host stand-in: the filter of an events search: priorities, definitions, alerts, and extra field filters (a field
// name may end in "*"; a value ">=x" asks for at least x; an empty value set filters nothing).
package org.zennoren.events.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

public record EventsSearchFilter(@JsonProperty("priority") Set<String> priority,
                                 @JsonProperty("event_definitions") Set<String> eventDefinitions,
                                 @JsonProperty("alerts") Alerts alerts,
                                 @JsonProperty("extra_filters") Map<String, Set<String>> extraFilters) {
    public enum Alerts {
        INCLUDE, EXCLUDE, ONLY
    }

    public static EventsSearchFilter empty() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Set<String> priority = Set.of();
        private Set<String> eventDefinitions = Set.of();
        private Alerts alerts = Alerts.INCLUDE;
        private Map<String, Set<String>> extraFilters = Map.of();

        public Builder priority(Set<String> priority) {
            this.priority = priority;
            return this;
        }

        public Builder eventDefinitions(Set<String> eventDefinitions) {
            this.eventDefinitions = eventDefinitions;
            return this;
        }

        public Builder alerts(Alerts alerts) {
            this.alerts = alerts;
            return this;
        }

        public Builder extraFilters(Map<String, Set<String>> extraFilters) {
            this.extraFilters = extraFilters;
            return this;
        }

        public EventsSearchFilter build() {
            return new EventsSearchFilter(priority, eventDefinitions, alerts, extraFilters);
        }
    }
}
