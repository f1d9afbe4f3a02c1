// Host stand-in: a saved view of the host's search UI (a search or a dashboard).
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public record ViewDTO(@Nullable @JsonProperty("id") String id,
                      @JsonProperty("type") Type type,
                      @JsonProperty("title") String title,
                      @Nullable @JsonProperty("last_updated_at") DateTime lastUpdatedAt) {
    public enum Type {
        SEARCH, DASHBOARD
    }
}
