package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Provider;

import org.zennoren.plugins.pipelineprocessor.db.PaginatedPipelineService;

/**
 * Supplies the host's PaginatedPipelineService for the whole injector. Registered only: this build reads no development
 * directory and the host stand-in's PaginatedPipelineService has no members, so each call gives a plain new one.
 */
public class PaginatedPipelineServiceProvider implements Provider<PaginatedPipelineService> {
    @Override
    public PaginatedPipelineService get() {
        return new PaginatedPipelineService();
    }
}
