// Host stand-in: tells whether data tiering is switched on (the "data_tiering" feature flag).
package org.graylog2.datatiering;

import jakarta.inject.Inject;

import org.graylog2.featureflag.FeatureFlags;

public class DataTieringChecker {
    private final FeatureFlags featureFlags;

    @Inject
    public DataTieringChecker(FeatureFlags featureFlags) {
        this.featureFlags = featureFlags;
    }

    public boolean isEnabled() {
        return featureFlags.isOn("data_tiering");
    }
}
