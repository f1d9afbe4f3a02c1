package org.zennoren.plugins.security.teams.sync;

/**
 * What a team sync did to a team.
 */
public enum TeamSyncOperation {
    CREATE, UPDATE, DELETE
}
