package org.zennoren.plugins.illuminate.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Fixes the regular index of Illuminate index sets from the defaults.
 * Registered only: no stored data of this build has the earlier form, so the upgrade changes nothing.
 */
public class V20240205130000_FixIlluminateRegularIndexFromDefaults extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-02-05T13:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
