package org.zennoren.plugins.securityapp.dashboards;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered by the security app module; this build ships no security views, so it changes nothing.
 */
public class V20220222140000_InitializeSecurityViews extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-02-22T14:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
