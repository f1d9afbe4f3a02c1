package org.zennoren.plugins.securityapp.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered by the security app module; the security metrics need no stored setup in this build, so it changes nothing.
 */
public class V20240410160000_InstallSecurityMetrics extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-04-10T16:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
