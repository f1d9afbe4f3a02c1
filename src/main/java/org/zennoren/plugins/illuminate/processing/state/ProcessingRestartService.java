package org.zennoren.plugins.illuminate.processing.state;

/**
 * Restarts Illuminate processing across the cluster. Registered only: this build runs no Illuminate
 * processing, so the class holds nothing.
 */
public class ProcessingRestartService {
}
