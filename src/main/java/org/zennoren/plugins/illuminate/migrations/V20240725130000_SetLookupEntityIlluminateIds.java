package org.zennoren.plugins.illuminate.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Sets the Illuminate ids of lookup entities.
 * Registered only: no stored data of this build has the earlier form, so the upgrade changes nothing.
 */
public class V20240725130000_SetLookupEntityIlluminateIds extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-25T13:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
