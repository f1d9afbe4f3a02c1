// Host stand-in: one metric series of an aggregation, typed by its "type" name.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = Count.class, name = Count.NAME),
        @JsonSubTypes.Type(value = Cardinality.class, name = Cardinality.NAME)})
public interface SeriesSpec {
    String type();

    String id();
}
