package org.zennoren.plugins.datatiering;

/**
 * Listens for snapshot events of the warm tier; this build receives none.
 */
public class SnapshotsEventListener {
}
