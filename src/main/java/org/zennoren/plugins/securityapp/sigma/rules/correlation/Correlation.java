package org.zennoren.plugins.securityapp.sigma.rules.correlation;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A correlation: its type, the rules it correlates (by id or name), the fields it groups by, its time span and
 * its condition.
 */
public record Correlation(CorrelationType type, List<String> rules, Set<String> groupBy, @Nullable Duration timespan,
                          @Nullable Condition condition) {
}
