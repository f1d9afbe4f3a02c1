// Host stand-in: a saved view of the host's search UI (a search or a dashboard), kept in the "views" collection: its
// search, owner and, per query of the search, the state of its widgets.
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

public record ViewDTO(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                      @JsonProperty("type") Type type,
                      @JsonProperty("title") String title,
                      @JsonProperty("search_id") String searchId,
                      @JsonProperty("owner") Optional<String> owner,
                      @JsonProperty("state") Map<String, ViewStateDTO> state,
                      @Nullable @JsonProperty("last_updated_at") DateTime lastUpdatedAt) {
    public enum Type {
        SEARCH, DASHBOARD
    }

    public ViewDTO {
        owner = owner == null ? Optional.empty() : owner;
        state = state == null ? Map.of() : state;
    }

    /** The state of the query that holds the widget. */
    public Optional<ViewStateDTO> findQueryContainingWidgetId(String widgetId) {
        return state.values().stream().filter(queryState -> queryState.widgets().stream().anyMatch(widget -> widget.id().equals(widgetId))).findFirst();
    }

    public Optional<WidgetDTO> findWidgetById(String widgetId) {
        return state.values().stream().flatMap(queryState -> queryState.widgets().stream()).filter(widget -> widget.id().equals(widgetId)).findFirst();
    }
}
