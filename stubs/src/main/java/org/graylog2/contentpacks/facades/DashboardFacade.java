// Host stand-in: the content pack entity kind of dashboards. No views facade is bound in this host.
package org.graylog2.contentpacks.facades;

import org.graylog2.contentpacks.model.ModelType;

public final class DashboardFacade {
    public static final ModelType TYPE_V2 = ModelType.of("dashboard", "2");

    private DashboardFacade() {
    }
}
