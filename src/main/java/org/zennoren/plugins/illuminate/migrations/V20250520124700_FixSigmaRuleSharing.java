package org.zennoren.plugins.illuminate.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Fixes the sharing of Illuminate Sigma rules.
 * Registered only: no stored data of this build has the earlier form, so the upgrade changes nothing.
 */
public class V20250520124700_FixSigmaRuleSharing extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-05-20T12:47:00Z");
    }

    @Override
    public void upgrade() {
    }
}
