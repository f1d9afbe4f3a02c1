/*
 * Maps a Sigma rule's GRN to the GRN of the event definition the rule is tied to, so grants on the
 * rule extend to that definition. The rule is looked up in the rule service by the GRN's entity
 * id.
 */
package org.zennoren.plugins.securityapp.sigma.rules;

import jakarta.inject.Inject;

import java.util.Set;

import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.securityapp.sigma.SigmaModule;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.security.shares.SyncedEntitiesResolver;

/**
 * A Sigma rule's grants also hold for its event definition.
 */
public class SigmaEntitiesResolver implements SyncedEntitiesResolver {
    private final DBSigmaRuleService dbSigmaRuleService;

    @Inject
    public SigmaEntitiesResolver(DBSigmaRuleService dbSigmaRuleService) {
        this.dbSigmaRuleService = dbSigmaRuleService;
    }

    @Override
    public Set<GRN> syncedEntities(GRN entity) {
        if (!SigmaModule.SIGMA_RULE.type().equals(entity.type())) {
            return Set.of();
        }
        // An unknown rule id, or a rule without an event definition id, gives an empty set rather
        // than an error.
        return dbSigmaRuleService.get(entity.entity())
                .filter(rule -> rule.eventDefinitionId() != null)
                .map(rule -> Set.of(new GRN(GRNTypes.EVENT_DEFINITION.type(), rule.eventDefinitionId())))
                .orElse(Set.of());
    }
}
