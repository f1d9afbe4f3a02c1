package org.zennoren.plugins.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered by the asset module; this build stores no asset import configurations, so it changes nothing.
 */
public class V20231114200000_UpdateUserAssetImportConfigUniqueIdAttribute extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-11-14T20:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
