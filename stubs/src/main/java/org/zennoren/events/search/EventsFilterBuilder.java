// Host stand-in: writes the filter of events search parameters as a query string.
package org.zennoren.events.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EventsFilterBuilder {
    private final EventsSearchParameters parameters;

    public EventsFilterBuilder(EventsSearchParameters parameters) {
        this.parameters = parameters;
    }

    public String build() {
        final EventsSearchFilter filter = parameters.filter();
        final List<String> terms = new ArrayList<>();
        terms.add(anyOf("priority", filter.priority()));
        terms.add(anyOf("event_definition_id", filter.eventDefinitions()));
        terms.add(switch (filter.alerts()) {
            case INCLUDE -> "";
            case EXCLUDE -> "alert:false";
            case ONLY -> "alert:true";
        });
        filter.extraFilters().forEach((field, values) -> terms.add(anyOf(field, values)));
        return terms.stream().filter(term -> !term.isEmpty()).collect(Collectors.joining(" AND "));
    }

    private static String anyOf(String field, Set<String> values) {
        return values.isEmpty() ? "" : values.stream().map(value -> field + ":" + value).collect(Collectors.joining(" OR ", "(", ")"));
    }
}
