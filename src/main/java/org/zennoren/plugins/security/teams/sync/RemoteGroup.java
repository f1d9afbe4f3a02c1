package org.zennoren.plugins.security.teams.sync;

/**
 * A group of an authentication service, which a synced team stands for.
 */
public interface RemoteGroup {
    String id();

    String name();

    String description();
}
