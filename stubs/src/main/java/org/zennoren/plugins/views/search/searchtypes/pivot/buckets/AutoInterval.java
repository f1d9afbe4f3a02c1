// Host stand-in: picks a histogram interval for a time range: the shortest of the usual ones that makes at most
// 25 buckets times the scaling.
package org.zennoren.plugins.views.search.searchtypes.pivot.buckets;

import java.util.List;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

public record AutoInterval(double scaling) {
    private static final List<DateInterval> INTERVALS = List.of(
            new DateInterval(1, "s"), new DateInterval(5, "s"), new DateInterval(15, "s"), new DateInterval(30, "s"),
            new DateInterval(1, "m"), new DateInterval(5, "m"), new DateInterval(15, "m"), new DateInterval(30, "m"),
            new DateInterval(1, "h"), new DateInterval(3, "h"), new DateInterval(12, "h"), new DateInterval(1, "d"),
            new DateInterval(1, "w"), new DateInterval(1, "M"));
    private static final List<Long> SECONDS = List.of(1L, 5L, 15L, 30L, 60L, 300L, 900L, 1800L, 3600L, 10800L, 43200L, 86400L, 604800L, 2592000L);

    public static AutoInterval create(double scaling) {
        return new AutoInterval(scaling);
    }

    public DateInterval toDateInterval(TimeRange timerange) {
        final long rangeSeconds = Math.max(1, (timerange.getTo().getMillis() - timerange.getFrom().getMillis()) / 1000);
        for (int i = 0; i < SECONDS.size(); i++) {
            if (rangeSeconds / SECONDS.get(i) <= 25 * scaling) {
                return INTERVALS.get(i);
            }
        }
        return INTERVALS.get(INTERVALS.size() - 1);
    }
}
