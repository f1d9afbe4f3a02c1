package org.zennoren.plugins.illuminate.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Remaps Illuminate CSV data adapters.
 * Registered only: no stored data of this build has the earlier form, so the upgrade changes nothing.
 */
public class V20230816142400_RemapIlluminateCsvDataAdapters extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-08-16T14:24:00Z");
    }

    @Override
    public void upgrade() {
    }
}
