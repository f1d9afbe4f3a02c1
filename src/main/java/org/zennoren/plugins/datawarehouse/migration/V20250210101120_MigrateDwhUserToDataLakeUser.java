package org.zennoren.plugins.datawarehouse.migration;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered migration of users to the data lake naming. Nothing in this build's data needs
 * moving, so it does nothing.
 */
public class V20250210101120_MigrateDwhUserToDataLakeUser extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-02-10T10:11:20Z");
    }

    @Override
    public void upgrade() {
    }
}
