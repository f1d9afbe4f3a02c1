package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Provider;

import org.zennoren.plugins.pipelineprocessor.db.PaginatedRuleService;

/**
 * Supplies the host's PaginatedRuleService for the whole injector. Registered only: this build reads no development
 * directory and the host stand-in's PaginatedRuleService has no members, so each call gives a plain new one.
 */
public class PaginatedRuleServiceProvider implements Provider<PaginatedRuleService> {
    @Override
    public PaginatedRuleService get() {
        return new PaginatedRuleService();
    }
}
