/*
 * Declares two anomaly-detector permissions, read and edit, with their descriptions, and exposes
 * their names as ALL.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * The anomaly detection permissions.
 */
public class AnomalyDetectionPermissions implements PluginPermissions {
    public static final String ANOMALY_CONFIGURATION_READ = "anomaly_configuration:read";
    public static final String ANOMALY_CONFIGURATION_EDIT = "anomaly_configuration:edit";

    /**
     * ALL holds the same two names as the permissions below; a new permission must be added to
     * both to stay in step.
     */
    public static final Set<String> ALL = ImmutableSet.of(ANOMALY_CONFIGURATION_READ, ANOMALY_CONFIGURATION_EDIT);

    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(ANOMALY_CONFIGURATION_READ, "Read anomaly detectors"),
            Permission.create(ANOMALY_CONFIGURATION_EDIT, "Edit anomaly detectors"));

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // An empty set: readers get neither permission by default, so each must be granted.
        return Set.of();
    }
}
