package org.zennoren.plugins.securityapp.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered by the asset module; this build's assets hold no latitude or longitude, so it changes nothing.
 */
public class V20250709110000_CleanUpAssetLatitudeLongitude extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-07-09T11:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
