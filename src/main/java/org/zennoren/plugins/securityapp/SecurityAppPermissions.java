/*
 * Declares the Security application's permission catalogue and its built-in roles for the plugin
 * permission registry. permissions() registers a single permission, the app read permission.
 * allPermissions() derives the string names from that set. builtinRoles() returns thirteen fixed
 * role bundles that pair the app read string with permission strings from the anomaly, Sigma,
 * investigation, asset, security event and event procedure packages. readerBasePermissions()
 * contributes nothing.
 */
package org.zennoren.plugins.securityapp;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.anomaly.AnomalyDetectionPermissions;
import org.zennoren.plugins.securityapp.asset.rest.AssetPermissions;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedurePermissions;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventPermissions;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationPermissions;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRulePermissions;
import org.zennoren.security.authzroles.BuiltinRole;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class SecurityAppPermissions implements PluginPermissions {
    /**
     * This one string is used in three places: the registered Permission, the ALL set and every
     * built-in role, so renaming it changes all three together.
     */
    public static final String GRAYLOG_SECURITY_READ = "graylog_security:read";

    /**
     * The description text is what is shown for this permission alongside its name.
     */
    private static final Permission GRAYLOG_SECURITY_READ_PERMISSION = Permission.create(GRAYLOG_SECURITY_READ, "View Security application");

    /**
     * An instance field, so each instance holds its own single-element set with the same content;
     * allPermissions() builds a fresh instance to read it.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            GRAYLOG_SECURITY_READ_PERMISSION
    );

    /**
     * Holds only the app read string, not the feature permissions; the feature permission classes
     * keep their own ALL sets, and the roles below combine them.
     */
    public static final Set<String> ALL = ImmutableSet.of(GRAYLOG_SECURITY_READ);

    /**
     * Every role includes GRAYLOG_SECURITY_READ next to its feature permissions. Manager roles
     * pull whole ALL sets from the feature permission classes, so new permissions there reach them
     * automatically. Reader roles list single read strings by hand, or use
     * SecurityEventPermissions.READER_DEPENDENCIES, so a new read permission in a feature class
     * does not reach them. Both the builder and ImmutableSet.of drop duplicates, so a string that
     * appears in two merged sets is kept once. The investigation roles also grant stream read on
     * the named investigations metrics data stream.
     */
    private static final Set<BuiltinRole> BUILT_IN_ROLES = ImmutableSet.of(
            BuiltinRole.create("Security Admin", "Grants read/write access to all Security features (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(AnomalyDetectionPermissions.ALL)
                            .addAll(SigmaRulePermissions.ALL)
                            .addAll(InvestigationPermissions.ALL)
                            .addAll(AssetPermissions.ALL)
                            .addAll(SecurityEventPermissions.ALL)
                            .addAll(EventProcedurePermissions.ALL)
                            .build()
            ),
            BuiltinRole.create("Security Reader", "Grants read access to all Security features (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .add("anomaly_configuration:read")
                            .add("sigma_rules:read")
                            .add("sigma_repository:read")
                            .add("investigations:read")
                            .add("streams:read:datastream:gl-security-investigations-metrics")
                            .add("asset:read")
                            .addAll(SecurityEventPermissions.READER_DEPENDENCIES)
                            .add("event_procedures:read")
                            .add("event_procedure_steps:read")
                            .build()
            ),
            BuiltinRole.create("Anomaly Detection Reader", "Grants read access to Anomaly Detection configurations (built-in)",
                    ImmutableSet.of(GRAYLOG_SECURITY_READ, "anomaly_configuration:read")
            ),
            BuiltinRole.create("Anomaly Detection Manager", "Grants full control over Anomaly Detection configurations (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(AnomalyDetectionPermissions.ALL)
                            .build()
            ),
            BuiltinRole.create("Investigations Reader", "Grants read access to Investigations (built-in)",
                    ImmutableSet.of(GRAYLOG_SECURITY_READ, "investigations:read", "streams:read:datastream:gl-security-investigations-metrics")
            ),
            BuiltinRole.create("Investigations Manager", "Grants full control over Investigations (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(InvestigationPermissions.ALL)
                            .build()
            ),
            BuiltinRole.create("Sigma Rule Reader", "Grants read-only access to Sigma rules and repositories (built-in)",
                    ImmutableSet.of(GRAYLOG_SECURITY_READ, "sigma_rules:read", "sigma_repository:read")
            ),
            BuiltinRole.create("Sigma Rule Creator", "Allows creation of Sigma Rules (built-in)",
                    ImmutableSet.of(GRAYLOG_SECURITY_READ, "sigma_rules:create")
            ),
            BuiltinRole.create("Sigma Rule Manager", "Grants read/write access to Sigma rules and repositories (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(SigmaRulePermissions.ALL)
                            .build()
            ),
            BuiltinRole.create("Asset Reader", "Grants read-only access to Assets (built-in)",
                    ImmutableSet.of(GRAYLOG_SECURITY_READ, "asset:read")
            ),
            BuiltinRole.create("Asset Manager", "Grants read/write access to Assets (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(AssetPermissions.ALL)
                            .build()
            ),
            BuiltinRole.create("Security Events Reader", "Grants read-only access to Security Events (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(SecurityEventPermissions.READER_DEPENDENCIES)
                            .add("event_procedures:read")
                            .add("event_procedure_steps:read")
                            .build()
            ),
            BuiltinRole.create("Security Events Manager", "Grants read/write access to Security Events (built-in)",
                    ImmutableSet.<String>builder()
                            .add(GRAYLOG_SECURITY_READ)
                            .addAll(SecurityEventPermissions.ALL)
                            .addAll(EventProcedurePermissions.ALL)
                            .build()
            )
    );

    @Override
    public Set<Permission> permissions() {
        // Returns the shared immutable set, so callers cannot add or remove permissions through
        // it.
        return this.permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // An empty set means this plugin adds no permission to the base set for readers.
        return Collections.emptySet();
    }

    @Override
    public Set<String> allPermissions() {
        // Builds a new instance and maps each Permission to its name string, giving
        // {"graylog_security:read"}. Collectors.toSet() makes no promise about the set's type or
        // mutability.
        return new SecurityAppPermissions().permissions()
                .stream()
                .map(Permission::permission)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        // The same static set is returned on every call and from every instance.
        return BUILT_IN_ROLES;
    }
}
