/*
 * Turns the group names an IdP lists for a user at sign-in into remote groups and hands them to
 * the per-user team sync of AbstractTeamSyncBackend. Instances come from the assisted-inject
 * Factory, which supplies the two backend records while TeamsService is injected. Asking this
 * backend for the full group list is not possible: fetchRemoteGroups throws instead.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.backend.AbstractTeamSyncBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;

/**
 * Syncs the teams of a SAML backend's groups. SAML names a user's groups at sign-in and has no list of all groups.
 */
public class SAMLTeamSyncBackend extends AbstractTeamSyncBackend {
    public interface Factory {
        SAMLTeamSyncBackend create(AuthServiceBackendDTO authServiceBackend, TeamSyncBackendDTO teamSyncBackend);
    }

    public record SAMLGroup(String id, String name, String description) implements RemoteGroup {
    }

    @Inject
    public SAMLTeamSyncBackend(@Assisted AuthServiceBackendDTO authServiceBackend, @Assisted TeamSyncBackendDTO teamSyncBackend,
                               TeamsService teamsService) {
        super(authServiceBackend, teamSyncBackend, teamsService);
    }

    @Override
    protected Set<? extends RemoteGroup> fetchRemoteGroups() {
        throw new UnsupportedOperationException("SAML lists no groups: teams are synced at each sign-in");
    }

    /** The user's teams follow the groups the IdP named for them. */
    public void syncUser(UserDetails userDetails, Set<String> groups) throws ProvisionException {
        // Each group string serves as both id and name with an empty description, so "admins"
        // becomes SAMLGroup("admins", "admins", ""); equal strings collapse in the set, and an
        // empty group set is passed on as an empty set.
        syncGroupsForUser(userDetails, groups.stream().map(group -> new SAMLGroup(group, group, "")).collect(Collectors.toSet()));
    }
}
