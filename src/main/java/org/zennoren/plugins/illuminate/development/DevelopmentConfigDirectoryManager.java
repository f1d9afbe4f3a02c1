package org.zennoren.plugins.illuminate.development;

/**
 * Manages the development directory of Illuminate configuration. Registered only: this build reads no development directory, so the class holds nothing.
 */
public class DevelopmentConfigDirectoryManager {
}
