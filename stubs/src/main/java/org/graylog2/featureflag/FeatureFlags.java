// Host stand-in: the host's feature flags, switched on by name in the feature_flags setting.
package org.graylog2.featureflag;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class FeatureFlags {
    private final Set<String> on;

    @Inject
    public FeatureFlags(@Named("feature_flags") String featureFlags) {
        this.on = Arrays.stream(featureFlags.split(",")).map(String::trim).filter(flag -> !flag.isEmpty())
                .collect(Collectors.toSet());
    }

    public boolean isOn(String feature) {
        return on.contains(feature);
    }
}
