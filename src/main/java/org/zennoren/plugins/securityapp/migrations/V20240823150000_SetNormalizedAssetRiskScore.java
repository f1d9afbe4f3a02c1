package org.zennoren.plugins.securityapp.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Registered by the asset module; this build holds no rule for normalizing an asset's risk score, so it changes nothing.
 */
public class V20240823150000_SetNormalizedAssetRiskScore extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-08-23T15:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
