// Host stand-in: the GRN types that this code names.
package org.zennoren.grn;

public final class GRNTypes {
    public static final GRNType USER = new GRNType("user", "users:");
    public static final GRNType STREAM = new GRNType("stream", "streams:");
    public static final GRNType DASHBOARD = new GRNType("dashboard", "view:");
    public static final GRNType SEARCH = new GRNType("search", "view:");
    public static final GRNType EVENT_DEFINITION = new GRNType("event_definition", "event_definitions:");
    public static final GRNType REPORT = new GRNType("report", "report:");
    public static final GRNType SEARCH_FILTER = new GRNType("search_filter", "search_filters:");

    private GRNTypes() {
    }
}
