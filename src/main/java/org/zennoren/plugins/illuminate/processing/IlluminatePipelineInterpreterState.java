package org.zennoren.plugins.illuminate.processing;

import jakarta.inject.Inject;

/**
 * The state of the pipeline interpreter for Illuminate processing. Registered only: this build runs no
 * Illuminate processing, so the state holds nothing.
 */
public class IlluminatePipelineInterpreterState {
    @Inject
    public IlluminatePipelineInterpreterState() {
    }

    /** Made by assisted inject. */
    public interface Factory {
        IlluminatePipelineInterpreterState create();
    }
}
