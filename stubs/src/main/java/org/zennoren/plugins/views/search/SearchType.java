// Host stand-in: one part of a query's results (a message list, an event list, a pivot...).
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Optional;

import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = MessageList.class, name = MessageList.NAME),
        @JsonSubTypes.Type(value = Pivot.class, name = Pivot.NAME)})
public interface SearchType {
    String id();

    /** The search type's name: the {@link JsonTypeName} of its class, or null without one. */
    default String type() {
        final JsonTypeName name = getClass().getAnnotation(JsonTypeName.class);
        return name == null ? null : name.value();
    }

    /** The search type's own time range; empty where it uses its query's. */
    default Optional<DerivedTimeRange> timerange() {
        return Optional.empty();
    }

    /** The result of one search type, named by the search type's id and type. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
    interface Result {
        @JsonProperty("id")
        String id();

        @JsonProperty("type")
        String type();

        /** This result with its list of messages cut to the given page (1-based); a result without one is returned as it is. */
        default Result withLimitedResults(int page, int perPage) {
            return this;
        }
    }
}
