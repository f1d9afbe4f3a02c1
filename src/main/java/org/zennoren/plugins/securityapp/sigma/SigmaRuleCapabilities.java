/*
 * Maps Sigma rule access to permission strings: read, edit and delete each return a one-element
 * immutable set naming that action on sigma_rules.
 */
package org.zennoren.plugins.securityapp.sigma;

import java.util.Set;

import org.zennoren.security.CapabilityPermissions;

public class SigmaRuleCapabilities implements CapabilityPermissions {
    @Override
    public Set<String> readPermissions() {
        return Set.of("sigma_rules:read");
    }

    @Override
    public Set<String> editPermissions() {
        return Set.of("sigma_rules:edit");
    }

    @Override
    public Set<String> deletePermissions() {
        return Set.of("sigma_rules:delete");
    }
}
