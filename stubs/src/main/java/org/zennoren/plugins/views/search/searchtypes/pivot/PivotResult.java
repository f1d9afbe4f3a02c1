// Host stand-in: the result of a pivot: a row for each row value (its key, one value per row field) with the
// value of each series, and the number of messages aggregated.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.views.search.SearchType;

public record PivotResult(@JsonProperty("id") String id,
                          @JsonProperty("row_fields") List<String> rowFields,
                          @JsonProperty("rows") List<Row> rows,
                          @JsonProperty("total") long total) implements SearchType.Result {
    @Override
    public String type() {
        return Pivot.NAME;
    }

    public record Row(@JsonProperty("key") List<String> key,
                      @JsonProperty("values") List<Value> values,
                      @JsonProperty("source") String source) {
    }

    /** The value of one series (its key: the series id) in a row. */
    public record Value(@JsonProperty("key") List<String> key,
                        @JsonProperty("value") Object value,
                        @JsonProperty("rollup") boolean rollup,
                        @JsonProperty("source") String source) {
    }
}
