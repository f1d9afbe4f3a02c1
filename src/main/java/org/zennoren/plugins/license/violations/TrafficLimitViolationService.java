package org.zennoren.plugins.license.violations;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import org.graylog2.plugin.cluster.ClusterConfigService;
import org.joda.time.DateTime;

/**
 * Keeps the days on which traffic went over the license limit, whether they were acknowledged,
 * and the settings of that check, in the cluster config.
 */
public class TrafficLimitViolationService {
    private final ClusterConfigService clusterConfigService;

    @Inject
    public TrafficLimitViolationService(ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    public Optional<State> getViolationState() {
        return Optional.ofNullable(clusterConfigService.get(State.class));
    }

    public List<DateTime> getViolations() {
        return getViolationState().map(State::violations).orElse(List.of());
    }

    /** Stores the violations; a new violation day makes the state unacknowledged again. */
    public void saveViolations(List<DateTime> violations) {
        final Optional<State> current = getViolationState();
        final boolean acknowledged = current.map(state -> state.acknowledged()
                && state.violations().containsAll(violations)).orElse(false);
        clusterConfigService.write(new State(violations, acknowledged));
    }

    public void acknowledge() {
        getViolationState().ifPresent(state -> clusterConfigService.write(new State(state.violations(), true)));
    }

    public TrafficLimitViolationSettings getSettings() {
        return clusterConfigService.getOrDefault(TrafficLimitViolationSettings.class, TrafficLimitViolationSettings.DEFAULT);
    }

    public void saveSettings(TrafficLimitViolationSettings settings) {
        clusterConfigService.write(settings);
    }

    public record State(List<DateTime> violations, boolean acknowledged) {
    }
}
