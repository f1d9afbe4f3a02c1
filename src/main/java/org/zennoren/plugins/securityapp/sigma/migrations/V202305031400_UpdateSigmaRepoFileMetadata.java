package org.zennoren.plugins.securityapp.sigma.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Concerns the files of Sigma git repositories, which this build does not hold: nothing to update.
 */
public class V202305031400_UpdateSigmaRepoFileMetadata extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-05-03T14:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
