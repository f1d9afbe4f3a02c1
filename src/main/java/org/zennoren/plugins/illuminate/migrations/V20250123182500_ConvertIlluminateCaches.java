package org.zennoren.plugins.illuminate.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Converts the caches of Illuminate lookup tables.
 * Registered only: no stored data of this build has the earlier form, so the upgrade changes nothing.
 */
public class V20250123182500_ConvertIlluminateCaches extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-01-23T18:25:00Z");
    }

    @Override
    public void upgrade() {
    }
}
