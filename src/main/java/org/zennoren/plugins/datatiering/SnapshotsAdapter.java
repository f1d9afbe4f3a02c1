package org.zennoren.plugins.datatiering;

/**
 * Takes and restores the snapshots of the warm tier for one search cluster version.
 */
public interface SnapshotsAdapter {
}
