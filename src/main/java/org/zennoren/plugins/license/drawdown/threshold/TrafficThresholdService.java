package org.zennoren.plugins.license.drawdown.threshold;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.plugin.cluster.ClusterConfigService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Warns once the remaining contract traffic falls to the threshold percent or below; the warning
 * is kept, with whether it was acknowledged, in the cluster config.
 */
public class TrafficThresholdService {
    public static final int THRESHOLD_PERCENT = 20;

    private final ClusterConfigService clusterConfigService;

    @Inject
    public TrafficThresholdService(ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    public Optional<State> getState() {
        return Optional.ofNullable(clusterConfigService.get(State.class));
    }

    /** Records the percent remaining when it is at or below the threshold and lower than the warning kept. */
    public void check(int percentRemaining) {
        final Optional<State> current = getState();
        if (percentRemaining <= THRESHOLD_PERCENT
                && current.map(state -> percentRemaining < state.percentRemaining()).orElse(true)) {
            clusterConfigService.write(new State(percentRemaining, DateTime.now(DateTimeZone.UTC), false));
        }
    }

    public void acknowledge() {
        getState().ifPresent(state -> clusterConfigService.write(new State(state.percentRemaining(), state.reachedAt(), true)));
    }

    public void deleteState() {
        clusterConfigService.remove(State.class);
    }

    public record State(int percentRemaining, DateTime reachedAt, boolean acknowledged) {
    }
}
