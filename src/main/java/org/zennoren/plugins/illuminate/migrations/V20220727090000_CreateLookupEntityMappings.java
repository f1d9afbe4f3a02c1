package org.zennoren.plugins.illuminate.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Creates the mappings of Illuminate lookup entities.
 * Registered only: no stored data of this build has the earlier form, so the upgrade changes nothing.
 */
public class V20220727090000_CreateLookupEntityMappings extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-07-27T09:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
