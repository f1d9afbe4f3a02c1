package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * How a report is printed: the page orientation, the page size in centimeters, and the text of
 * the page header and footer.
 */
public record ReportLayout(@JsonProperty("orientation") Orientation orientation,
                           @JsonProperty("page_size") PageSize pageSize,
                           @Nullable @JsonProperty("header") String header,
                           @Nullable @JsonProperty("footer") String footer) {
    public enum Orientation {
        @JsonProperty("portrait")
        PORTRAIT,
        @JsonProperty("landscape")
        LANDSCAPE
    }

    /** Width and height of a page in centimeters. */
    public record PageSize(@JsonProperty("width") double width,
                           @JsonProperty("height") double height) {
    }
}
