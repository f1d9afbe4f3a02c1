package org.zennoren.plugins.security.teams.sync;

/**
 * Syncs the teams of an authentication service's groups.
 */
public interface TeamSyncBackend {
    TeamSyncResult syncGroups();

    TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newBackend);
}
