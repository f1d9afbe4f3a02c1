// Host stand-in: the content pack entity kind of saved searches. No views facade is bound in this host.
package org.graylog2.contentpacks.facades;

import org.graylog2.contentpacks.model.ModelType;

public final class SearchFacade {
    public static final ModelType TYPE_V1 = ModelType.of("search", "1");

    private SearchFacade() {
    }
}
