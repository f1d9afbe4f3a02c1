package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Provider;

import org.zennoren.plugins.pipelineprocessor.db.PipelineService;

/**
 * Supplies the host's PipelineService for the whole injector. Registered only: this build reads no development
 * directory and the host stand-in's PipelineService has no members, so each call gives a plain new one.
 */
public class PipelineServiceProvider implements Provider<PipelineService> {
    @Override
    public PipelineService get() {
        return new PipelineService() {
        };
    }
}
