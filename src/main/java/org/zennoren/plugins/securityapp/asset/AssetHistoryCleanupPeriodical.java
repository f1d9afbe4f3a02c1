/*
 * Runs on the periodical schedule, first after 60 seconds and then every 3600 seconds. For each
 * asset with revisions older than now minus the retention period, it loads the asset's full
 * revision list and finds the oldest of the newest minRevisions. It then deletes the old revisions
 * below that one as a single range. Both lists are read as sorted by ascending revision, and each
 * old list must be non-empty.
 */
package org.zennoren.plugins.securityapp.asset;

import com.github.joschi.jadconfig.util.Duration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.graylog2.plugin.periodical.Periodical;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetHistoryService;

/**
 * Removes asset revisions older than the retention period, keeping each asset's newest minimum number of revisions.
 * A zero period removes nothing.
 */
public class AssetHistoryCleanupPeriodical extends Periodical {
    private final DBAssetHistoryService dbAssetHistoryService;
    private final Duration retentionPeriod;
    private final int minRevisions;

    @Inject
    public AssetHistoryCleanupPeriodical(DBAssetHistoryService dbAssetHistoryService,
                                         @Named(AssetConfiguration.HISTORY_RETENTION_PERIOD) Duration retentionPeriod,
                                         @Named(AssetConfiguration.MIN_HISTORY_REVISIONS) Integer minRevisions) {
        this.dbAssetHistoryService = dbAssetHistoryService;
        this.retentionPeriod = retentionPeriod;
        // Unboxed here, so a null minimum makes construction fail.
        this.minRevisions = minRevisions;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 60;
    }

    @Override
    public int getPeriodSeconds() {
        return 3600;
    }

    @Override
    public void doRun() {
        if (retentionPeriod.toMilliseconds() == 0) {
            return;
        }
        final DateTime olderThan = DateTime.now(DateTimeZone.UTC).minus(retentionPeriod.toMilliseconds());
        for (Map.Entry<String, List<AssetDto>> entry : dbAssetHistoryService.getRevisionsOlderThan(olderThan).entrySet()) {
            final List<AssetDto> all;
            try (Stream<AssetDto> stream = dbAssetHistoryService.streamAllOrderedRevisions(entry.getKey())) {
                all = stream.toList();
            }
            // For example, revisions 1 to 10 with minRevisions 3 give deletable 7, and all.get(7)
            // is revision 8, the oldest kept. If revisions 1 to 9 are old, maxRevision is min(9,
            // 7), so revisions 1 to 7 are deleted.
            final int deletable = all.size() - minRevisions;
            if (deletable <= 0) {
                continue;
            }
            final List<AssetDto> old = entry.getValue();
            // When minRevisions is 0, deletable equals the list size, so no revision is held back
            // and only the old list's last revision caps the range.
            final int firstKept = deletable < all.size() ? all.get(deletable).revision() : Integer.MAX_VALUE;
            final int maxRevision = Math.min(old.get(old.size() - 1).revision(), firstKept - 1);
            if (old.get(0).revision() <= maxRevision) {
                dbAssetHistoryService.deleteRevisions(entry.getKey(), old.get(0).revision(), maxRevision);
            }
        }
    }
}
