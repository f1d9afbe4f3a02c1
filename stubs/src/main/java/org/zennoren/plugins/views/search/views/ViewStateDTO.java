// Host stand-in: a view's state for one query of its search: the widgets, their titles, and the search types that
// each widget shows (widget id to search type ids).
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

public record ViewStateDTO(@JsonProperty("titles") Titles titles,
                           @JsonProperty("widgets") Set<WidgetDTO> widgets,
                           @JsonProperty("widget_mapping") Map<String, Set<String>> widgetMapping) {
    public ViewStateDTO {
        titles = titles == null ? new Titles(Map.of()) : titles;
        widgets = widgets == null ? Set.of() : widgets;
        widgetMapping = widgetMapping == null ? Map.of() : widgetMapping;
    }
}
