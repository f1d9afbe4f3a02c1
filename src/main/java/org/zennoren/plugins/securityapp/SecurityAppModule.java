/*
 * Guice module that registers the security app's parts with the server: config beans, entity
 * scope, permissions and capabilities, migrations, REST resources, audit event types, event
 * modifiers, a search validator, exception mappers, event procedure actions and GRN types. The
 * threat coverage flag is read once in the constructor, and configure() uses the stored value to
 * decide whether the coverage resource and its services are bound. Event actions go through
 * addEventAction, which ties an assisted-inject factory, a named map entry and a Jackson config
 * subtype together under one name.
 */
package org.zennoren.plugins.securityapp;

import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import jakarta.inject.Inject;

import java.util.Set;

import org.zennoren.events.procedures.Action;
import org.zennoren.events.procedures.ActionConfig;
import org.zennoren.events.procedures.ExecuteNotification;
import org.zennoren.events.procedures.GoToDashboard;
import org.zennoren.events.procedures.Link;
import org.zennoren.events.procedures.PerformSearch;
import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypeProvider;
import org.zennoren.plugins.securityapp.dashboards.SecurityViewResolver;
import org.zennoren.plugins.securityapp.dashboards.V20220222140000_InitializeSecurityViews;
import org.zennoren.plugins.securityapp.events.RiskScoreEventModifier;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapter;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapterProvider;
import org.zennoren.plugins.securityapp.events.ThreatCampaignConfiguration;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureCapabilities;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureGRNDescriptorProvider;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureGRNTypeProvider;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureAuditEventTypes;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedurePermissions;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureResource;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventAuditEventTypes;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventNotificationAuditEventTypes;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventHistogramResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventNotificationResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResource;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventPermissionsValidator;
import org.zennoren.plugins.securityapp.exceptions.RequestEntityTooLargeExceptionMapper;
import org.zennoren.plugins.securityapp.exceptions.TooManyRequestsExceptionMapper;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexerProvider;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsInstaller;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsSearchInstaller;
import org.zennoren.plugins.securityapp.migrations.V20240130141000_UpdateEventsIndexMapping;
import org.zennoren.plugins.securityapp.migrations.V20240410160000_InstallSecurityMetrics;
import org.zennoren.plugins.securityapp.migrations.V20250505205100_SetEventProcedures;
import org.zennoren.plugins.securityapp.migrations.V20250606154700_DeleteActionTitles;
import org.zennoren.plugins.securityapp.mitre.resource.MitreCategoriesResource;
import org.zennoren.plugins.securityapp.mitre.resource.MitreThreatCoverageResource;
import org.zennoren.plugins.securityapp.mitre.service.EventSourceProductCache;
import org.zennoren.plugins.securityapp.mitre.service.EventSourceProductCacheImpl;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusServiceImpl;
import org.zennoren.plugins.securityapp.mitre.service.ThreatCoverageSystemStateService;
import org.zennoren.plugins.securityapp.mitre.service.ThreatCoverageSystemStateServiceImpl;
import org.zennoren.plugins.securityapp.mitre.service.coverage.ComplexCoverageCalculator;
import org.zennoren.plugins.securityapp.mitre.service.coverage.CoverageCalculator;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatChainStateManager;
import org.zennoren.plugins.securityapp.threatcampaign.rest.ThreatChainResource;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.db.StaticReferencedSearch;
import org.zennoren.security.CapabilityPermissions;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginConfigBean;

public class SecurityAppModule extends ViewsModule {
    /**
     * Feature flag name looked up once in the constructor; its result is kept in
     * threatCoverageEnabled.
     */
    public static final String FEATURE_FLAG_THREAT_COVERAGE = "threat_coverage";
    /**
     * GRN types for event procedures and their steps; configure() registers both with the same
     * descriptor provider.
     */
    public static final GRNType EVENT_PROCEDURE = GRNType.create("event_procedure", "event_procedures:");
    public static final GRNType EVENT_PROCEDURE_STEP = GRNType.create("event_procedure_step", "event_procedure_steps:");
    /**
     * Final and set only at construction, so the bindings chosen in configure() follow the flag
     * value seen when the module was created.
     */
    private final boolean threatCoverageEnabled;

    @Inject
    public SecurityAppModule(FeatureFlags featureFlags) {
        threatCoverageEnabled = featureFlags.isOn(FEATURE_FLAG_THREAT_COVERAGE);
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(new SecurityAppConfiguration(),
                new ThreatCampaignConfiguration()
        );
    }

    @Override
    protected void configure() {
        addEntityScope(SecurityEventScope.class);

        // security permissions
        addPermissions(SecurityAppPermissions.class);

        // Multibinder merges CapabilityPermissions bindings from every module into one injected
        // set, so this module only adds its own two entries.
        Multibinder<CapabilityPermissions> capabilityPermissionsMultibinder = Multibinder.newSetBinder(binder(), CapabilityPermissions.class);
        capabilityPermissionsMultibinder.addBinding().to(SecurityAppCapabilities.class);
        capabilityPermissionsMultibinder.addBinding().to(EventProcedureCapabilities.class);

        addMigration(V20220222140000_InitializeSecurityViews.class);

        installViewResolver(SecurityViewResolver.NAME, SecurityViewResolver.class);

        addRestResource(SecurityEventResource.class);
        addRestResource(SecurityEventHistogramResource.class);
        addRestResource(SecurityEventNotificationResource.class);
        addRestResource(MitreCategoriesResource.class);

        // The histograms inject MitreStatusService, so it is bound whatever the flag. The threat
        // coverage resource and its other services are bound only while the flag is on.
        bind(MitreStatusService.class).to(MitreStatusServiceImpl.class);
        if (threatCoverageEnabled) {
            addRestResource(MitreThreatCoverageResource.class);

            bind(ThreatCoverageSystemStateService.class).to(ThreatCoverageSystemStateServiceImpl.class);

            bind(CoverageCalculator.class).to(ComplexCoverageCalculator.class);
            // Eager singleton: created when the injector is built rather than on first use, and
            // only while the flag is on.
            bind(EventSourceProductCache.class).to(EventSourceProductCacheImpl.class).asEagerSingleton();
        }

        // audit events
        addAuditEventTypes(SecurityEventAuditEventTypes.class);
        addAuditEventTypes(SecurityEventNotificationAuditEventTypes.class);

        addMigration(V20240130141000_UpdateEventsIndexMapping.class);

        // RiskScoreEventModifier is registered in two roles, as an event query search type
        // supplier and as an event modifier.
        addEventQuerySearchTypeSupplier(RiskScoreEventModifier.class);
        addEventModifier(RiskScoreEventModifier.class);
        // setBinding takes precedence over any setDefault for the same type; the adapter is
        // obtained from its provider.
        OptionalBinder.newOptionalBinder(binder(), SecurityEventsTechniquesHistogramAdapter.class)
                .setBinding()
                .toProvider(SecurityEventsTechniquesHistogramAdapterProvider.class);

        // Eager singleton, so the installer is constructed when the injector is created.
        bind(SecurityMetricsInstaller.class)
                .asEagerSingleton();

        addMigration(V20240410160000_InstallSecurityMetrics.class);

        // loadSearch runs while the module is configured, only to get the ID registered as a
        // static referenced search; an exception from it fails configuration.
        addStaticReferencedSearch(new StaticReferencedSearch(SecurityMetricsSearchInstaller.loadSearch().id()));

        // No scope is given, so the provider is asked again for each injection.
        bind(SecurityAppMetricsIndexer.class).toProvider(SecurityAppMetricsIndexerProvider.class);

        registerSearchValidator(SecurityEventPermissionsValidator.class);

        // jersey exception mapper
        addJerseyExceptionMapper(TooManyRequestsExceptionMapper.class);

        addJerseyExceptionMapper(RequestEntityTooLargeExceptionMapper.class);

        addRestResource(EventProcedureResource.class);
        addPermissions(EventProcedurePermissions.class);

        addAuditEventTypes(EventProcedureAuditEventTypes.class);

        // Each name serves as the map key of the action factory and as the Jackson subtype name of
        // its config class, so a stored config selects its action through that name.
        addEventAction("execute_notification", ExecuteNotification.class, ExecuteNotification.Factory.class, ExecuteNotification.Config.class);
        addEventAction("go_to_dashboard", GoToDashboard.class, GoToDashboard.Factory.class, GoToDashboard.Config.class);
        addEventAction("perform_search", PerformSearch.class, PerformSearch.Factory.class, PerformSearch.Config.class);
        addEventAction("link", Link.class, Link.Factory.class, Link.Config.class);

        Multibinder.newSetBinder(binder(), GRNTypeProvider.class).addBinding().to(EventProcedureGRNTypeProvider.class);

        addGRNType(EVENT_PROCEDURE, EventProcedureGRNDescriptorProvider.class);
        addGRNType(EVENT_PROCEDURE_STEP, EventProcedureGRNDescriptorProvider.class);

        addInitializer(ThreatChainStateManager.class);
        addRestResource(ThreatChainResource.class);

        addMigration(V20250606154700_DeleteActionTitles.class);
        addMigration(V20250505205100_SetEventProcedures.class);
    }

    /**
     * Installs an assisted-inject factory whose Action results are built from actionClass, binds
     * that factory under name in the action map, and registers configClass as a Jackson subtype
     * called name. Each name must be distinct because it is a single key in the map.
     */
    protected void addEventAction(String name, Class<? extends Action> actionClass, Class<? extends Action.Factory> factoryClass, Class<? extends ActionConfig> configClass) {
        install(new FactoryModuleBuilder()
                .implement(Action.class, actionClass)
                .build(factoryClass));
        eventActionBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    /**
     * Every call returns a binder for the same String to Action.Factory map, so entries added
     * through separate calls end up in one map.
     */
    protected MapBinder<String, Action.Factory> eventActionBinder() {
        return MapBinder.newMapBinder(binder(), String.class, Action.Factory.class);
    }
}
