package org.zennoren.plugins.securityapp.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered by the security app module; the search cluster stand-in keeps no index mapping, so it changes nothing.
 */
public class V20240130141000_UpdateEventsIndexMapping extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-01-30T14:10:00Z");
    }

    @Override
    public void upgrade() {
    }
}
