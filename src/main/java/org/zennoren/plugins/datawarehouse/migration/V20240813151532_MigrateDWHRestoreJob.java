package org.zennoren.plugins.datawarehouse.migration;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered migration of the old restore job. Nothing in this build's data needs moving, so it
 * does nothing.
 */
public class V20240813151532_MigrateDWHRestoreJob extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-08-13T15:15:32Z");
    }

    @Override
    public void upgrade() {
    }
}
