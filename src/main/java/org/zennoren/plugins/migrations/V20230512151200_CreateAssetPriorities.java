package org.zennoren.plugins.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered by the asset module; this build holds no default priorities to create, so it changes nothing.
 */
public class V20230512151200_CreateAssetPriorities extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-05-12T15:12:00Z");
    }

    @Override
    public void upgrade() {
    }
}
