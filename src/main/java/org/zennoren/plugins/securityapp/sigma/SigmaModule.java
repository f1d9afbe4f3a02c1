/*
 * Wires the Sigma plugin into the server's dependency injection. It contributes a configuration
 * bean, audit event types, permissions, REST resources, migrations, two event processors, a
 * periodical job, a content pack facade and GRN security hooks. All of this is registered in
 * configure, through helper methods of the extended module and through Guice multibinders. The GRN
 * type constant is shared with SigmaGRNTypeProvider, so both registrations name the same type.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.google.inject.multibindings.Multibinder;

import java.util.Collections;
import java.util.Set;

import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypeProvider;
import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.zennoren.plugins.securityapp.sigma.audit.GitRepositoryAuditEventTypes;
import org.zennoren.plugins.securityapp.sigma.audit.SigmaAuditEventTypes;
import org.zennoren.plugins.securityapp.sigma.contentpack.SigmaRuleFacade;
import org.zennoren.plugins.securityapp.sigma.migrations.V202211181530_UpdateSigmaRuleMongoIndex;
import org.zennoren.plugins.securityapp.sigma.migrations.V202301101700_UpdateSigmaRulesForListsOfMaps;
import org.zennoren.plugins.securityapp.sigma.migrations.V202305031400_UpdateSigmaRepoFileMetadata;
import org.zennoren.plugins.securityapp.sigma.migrations.V202310231515_UpdateSigmaEventDefinitionTitle;
import org.zennoren.plugins.securityapp.sigma.migrations.V202412111700_AddSigmaRuleIdToEventDefinitionConfig;
import org.zennoren.plugins.securityapp.sigma.migrations.V20250212154500_SetIlluminateSigmaEventDefScope;
import org.zennoren.plugins.securityapp.sigma.migrations.V20250717190000_SetSigmaEventDefinitionEventProcedure;
import org.zennoren.plugins.securityapp.sigma.migrations.V20250718182300_SanitizeIlluminateSigmaRemediationSteps;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessor;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorParameters;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessor;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorParameters;
import org.zennoren.plugins.securityapp.sigma.rest.GitRepositoryResource;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRulePermissions;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleResource;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaEntitiesResolver;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleGRNDescriptorProvider;
import org.zennoren.security.CapabilityPermissions;
import org.zennoren.security.shares.SyncedEntitiesResolver;
import org.graylog2.plugin.PluginConfigBean;

@SuppressWarnings("unused")
public class SigmaModule extends ProcessorFunctionsModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Returns a new SigmaConfiguration on each call; it is the only config bean this module
        // declares.
        return Collections.singleton(new SigmaConfiguration());
    }

    /**
     * Type name sigma_rule with prefix sigma_rules:, registered both through SigmaGRNTypeProvider
     * and through addGRNType below, so both must keep using this one constant.
     */
    public static final GRNType SIGMA_RULE = GRNType.create("sigma_rule", "sigma_rules:");

    @Override
    protected void configure() {
        // configure audit events
        addAuditEventTypes(SigmaAuditEventTypes.class);

        // add permissions
        addPermissions(SigmaRulePermissions.class);

        // rest resources
        addRestResource(SigmaRuleResource.class);

        // git repositories
        addAuditEventTypes(GitRepositoryAuditEventTypes.class);
        addRestResource(GitRepositoryResource.class);

        // migrations
        addMigration(V202211181530_UpdateSigmaRuleMongoIndex.class);
        addMigration(V202301101700_UpdateSigmaRulesForListsOfMaps.class);
        addMigration(V202305031400_UpdateSigmaRepoFileMetadata.class);
        addMigration(V202310231515_UpdateSigmaEventDefinitionTitle.class);
        addMigration(V202412111700_AddSigmaRuleIdToEventDefinitionConfig.class);
        addMigration(V20250212154500_SetIlluminateSigmaEventDefScope.class);
        addMigration(V20250717190000_SetSigmaEventDefinitionEventProcedure.class);
        addMigration(V20250718182300_SanitizeIlluminateSigmaRemediationSteps.class);

        // event processors
        addEventProcessor("sigma-v1",
                SigmaEventProcessor.class,
                SigmaEventProcessor.Factory.class,
                SigmaEventProcessorConfig.class,
                SigmaEventProcessorParameters.class);

        // Temporal-ordered correlations get a SigmaCorrelationEventProcessorConfig from the
        // factory and so run through this processor instead.
        addEventProcessor("sigma-correlation-v1",
                SigmaCorrelationEventProcessor.class, SigmaCorrelationEventProcessor.Factory.class,
                SigmaCorrelationEventProcessorConfig.class,
                SigmaCorrelationEventProcessorParameters.class);

        // One rule service, made at start: it registers itself on the event bus for stream deletions.
        bind(SigmaRuleService.class).asEagerSingleton();

        // schedule sync status job to run periodically
        addPeriodical(SigmaRuleStatusSyncPeriodical.class);

        // entity system facades and supporting classes for entities in contentpacks
        addEntityFacade(SigmaRuleFacade.TYPE_V1, SigmaRuleFacade.class);
        // A set binder lets other modules add their own resolvers to the same set; this line
        // creates the binding point for the Sigma one.
        Multibinder<SyncedEntitiesResolver> syncedEntitiesResolverMultibinder = Multibinder.newSetBinder(binder(), SyncedEntitiesResolver.class);
        syncedEntitiesResolverMultibinder.addBinding().to(SigmaEntitiesResolver.class);

        // GRN security system integration
        Multibinder.newSetBinder(binder(), GRNTypeProvider.class).addBinding().to(SigmaGRNTypeProvider.class);
        // Pairs the GRN type with its descriptor provider, alongside the type provider set binding
        // above.
        addGRNType(SIGMA_RULE, SigmaRuleGRNDescriptorProvider.class);

        // capabilities
        final Multibinder<CapabilityPermissions> capabilityPermissionsMultibinder = Multibinder.newSetBinder(binder(), CapabilityPermissions.class);
        // Adds the Sigma rule capabilities to the set of capability permissions that other modules
        // can also bind into.
        capabilityPermissionsMultibinder.addBinding().to(SigmaRuleCapabilities.class);
    }
}
