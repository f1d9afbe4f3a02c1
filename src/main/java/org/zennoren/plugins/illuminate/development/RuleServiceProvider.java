package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Provider;

import org.zennoren.plugins.pipelineprocessor.db.RuleService;

/**
 * Supplies the host's RuleService for the whole injector. Registered only: this build reads no development
 * directory and the host stand-in's RuleService has no members, so each call gives a plain new one.
 */
public class RuleServiceProvider implements Provider<RuleService> {
    @Override
    public RuleService get() {
        return new RuleService() {
        };
    }
}
