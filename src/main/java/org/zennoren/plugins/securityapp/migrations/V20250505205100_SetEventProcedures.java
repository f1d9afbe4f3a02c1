package org.zennoren.plugins.securityapp.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered by the security app module; this build stores no event procedures, so it changes nothing.
 */
public class V20250505205100_SetEventProcedures extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-05-05T20:51:00Z");
    }

    @Override
    public void upgrade() {
    }
}
