package org.zennoren.plugins.illuminate.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Fixes the regular-index field of Illuminate index sets.
 * Registered only: no stored data of this build has the earlier form, so the upgrade changes nothing.
 */
public class V20211129190000_FixIlluminateIndexRegularField extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2021-11-29T19:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
