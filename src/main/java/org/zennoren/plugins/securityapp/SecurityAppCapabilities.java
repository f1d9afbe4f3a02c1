/*
 * Contributes graylog_security:read as the read permission of this app's capability.
 */
package org.zennoren.plugins.securityapp;

import jakarta.inject.Singleton;

import java.util.Set;

import org.zennoren.security.CapabilityPermissions;

@Singleton
public class SecurityAppCapabilities implements CapabilityPermissions {
    @Override
    public Set<String> readPermissions() {
        return Set.of(
                "graylog_security:read"
        );
    }
}
