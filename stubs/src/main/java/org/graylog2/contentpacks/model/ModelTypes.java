// Host stand-in: the content pack entity kinds.
package org.graylog2.contentpacks.model;

public final class ModelTypes {
    /**
     * Only these three kinds are defined here, far fewer than the host class holds.
     */
    public static final ModelType SEARCH_FILTER_V1 = ModelType.of("search_filter", "1");
    public static final ModelType EVENT_DEFINITION_V1 = ModelType.of("event_definition", "1");
    public static final ModelType EVENT_PROCEDURE_V1 = ModelType.of("event_procedure", "1");

    private ModelTypes() {
    }
}
