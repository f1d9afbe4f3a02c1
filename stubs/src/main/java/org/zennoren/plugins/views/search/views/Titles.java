// Host stand-in: the titles in a view state, by kind ("widget", "tab") and id.
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.Optional;

public record Titles(@JsonValue Map<String, Map<String, String>> titles) {
    public static final String WIDGET = "widget";

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Titles {
        titles = titles == null ? Map.of() : titles;
    }

    public Optional<String> widgetTitle(String widgetId) {
        return Optional.ofNullable(titles.getOrDefault(WIDGET, Map.of()).get(widgetId));
    }
}
