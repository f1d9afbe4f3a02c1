package org.zennoren.plugins.illuminate.development;

/**
 * Listens for changed files in the development directory. Registered only: this build reads no development directory, so the class holds nothing.
 */
public class DevelopmentFileChangeListener {
}
