package org.zennoren.plugins.illuminate.processing;

/**
 * Makes the function registry of Illuminate processing. Registered only: this build runs no Illuminate
 * processing, so the class holds nothing.
 */
public class IlluminateFunctionRegistryFactory {
}
