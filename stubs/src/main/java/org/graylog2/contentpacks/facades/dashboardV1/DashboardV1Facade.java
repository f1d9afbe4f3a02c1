// Host stand-in: the content pack entity kind of version 1 dashboards. No views facade is bound in this host.
package org.graylog2.contentpacks.facades.dashboardV1;

import org.graylog2.contentpacks.model.ModelType;

public final class DashboardV1Facade {
    public static final ModelType TYPE_V1 = ModelType.of("dashboard", "1");

    private DashboardV1Facade() {
    }
}
