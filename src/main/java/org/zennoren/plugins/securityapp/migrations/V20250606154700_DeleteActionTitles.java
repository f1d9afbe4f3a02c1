package org.zennoren.plugins.securityapp.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered by the security app module; this build stores no event procedure actions, so it changes nothing.
 */
public class V20250606154700_DeleteActionTitles extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-06-06T15:47:00Z");
    }

    @Override
    public void upgrade() {
    }
}
