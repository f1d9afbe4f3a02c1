/*
 * Periodic task that runs a minute after start and then every five minutes. On each run it goes
 * through all stored Sigma rules and schedules or unschedules each rule's event definition to
 * match whether the rule is enabled.
 */
package org.zennoren.plugins.securityapp.sigma;

import jakarta.inject.Inject;

import org.graylog2.plugin.periodical.Periodical;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;

/**
 * Keeps the schedule of each Sigma rule's event definition in step with the rule's enabled state.
 */
public class SigmaRuleStatusSyncPeriodical extends Periodical {
    private final DBSigmaRuleService dbSigmaRuleService;
    private final DBEventDefinitionService dbEventDefinitionService;
    private final EventDefinitionHandler eventDefinitionHandler;

    @Inject
    public SigmaRuleStatusSyncPeriodical(DBSigmaRuleService dbSigmaRuleService,
                                         DBEventDefinitionService dbEventDefinitionService,
                                         EventDefinitionHandler eventDefinitionHandler) {
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.dbEventDefinitionService = dbEventDefinitionService;
        this.eventDefinitionHandler = eventDefinitionHandler;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 60;
    }

    @Override
    public int getPeriodSeconds() {
        return 300;
    }

    @Override
    public void doRun() {
        // Rules whose event definition cannot be found are filtered out, so the handler is never
        // asked to schedule a definition that is not stored.
        dbSigmaRuleService.streamAll()
                .filter(rule -> dbEventDefinitionService.get(rule.eventDefinitionId()).isPresent())
                .forEach(this::sync);
    }

    private void sync(SigmaRuleDto rule) {
        // Schedule or unschedule is called on every run for every remaining rule, not only when
        // the state changed, so the handler gets repeated calls with the same state.
        if (rule.enabled()) {
            eventDefinitionHandler.schedule(rule.eventDefinitionId());
        } else {
            eventDefinitionHandler.unschedule(rule.eventDefinitionId());
        }
    }
}
