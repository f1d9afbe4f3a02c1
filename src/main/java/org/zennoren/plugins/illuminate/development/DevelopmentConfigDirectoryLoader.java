package org.zennoren.plugins.illuminate.development;

/**
 * Loads Illuminate configuration from a development directory. Registered only: this build reads no development directory, so the class holds nothing.
 */
public class DevelopmentConfigDirectoryLoader {
}
