/*
 * Guice module that plugs this feature set into the host server. The constructor reads one feature
 * flag; configure() later registers initializers, a message processor, eager singletons, REST
 * resources, permissions, audit event types, migrations, one internal lookup data adapter and one
 * lookup cache, an override provider, provider-backed pipeline and rule services, an entity scope
 * and a periodical. The two install helpers each tie an assisted-inject factory to a string key in
 * an annotated map binding and pass the same key with a configuration class to
 * registerJacksonSubtype, so the key, the factory and the configuration type stay paired. A
 * @Provides method supplies a named scheduled executor for installer work.
 */
package org.zennoren.plugins.illuminate;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.OptionalBinder;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.plugins.illuminate.audit.DataAdapterOverrideAuditEventTypes;
import org.zennoren.plugins.illuminate.audit.IlluminateBundleManagementAuditEventTypes;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.DBBundleService;
import org.zennoren.plugins.illuminate.development.DevelopmentConfigDirectoryLoader;
import org.zennoren.plugins.illuminate.development.DevelopmentConfigDirectoryManager;
import org.zennoren.plugins.illuminate.development.DevelopmentDirectoryObserverService;
import org.zennoren.plugins.illuminate.development.DevelopmentFileChangeListener;
import org.zennoren.plugins.illuminate.development.PaginatedPipelineServiceProvider;
import org.zennoren.plugins.illuminate.development.PaginatedRuleServiceProvider;
import org.zennoren.plugins.illuminate.development.PipelineServiceProvider;
import org.zennoren.plugins.illuminate.development.RuleServiceProvider;
import org.zennoren.plugins.illuminate.installation.IlluminateIndexTemplateProvider;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallerService;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;
import org.zennoren.plugins.illuminate.lookup.caches.IlluminateLookupCache;
import org.zennoren.plugins.illuminate.migrations.V20211129190000_FixIlluminateIndexRegularField;
import org.zennoren.plugins.illuminate.migrations.V20220727090000_CreateLookupEntityMappings;
import org.zennoren.plugins.illuminate.migrations.V20230816142400_RemapIlluminateCsvDataAdapters;
import org.zennoren.plugins.illuminate.migrations.V20240205130000_FixIlluminateRegularIndexFromDefaults;
import org.zennoren.plugins.illuminate.migrations.V20240725130000_SetLookupEntityIlluminateIds;
import org.zennoren.plugins.illuminate.migrations.V20250123182500_ConvertIlluminateCaches;
import org.zennoren.plugins.illuminate.migrations.V20250520124700_FixSigmaRuleSharing;
import org.zennoren.plugins.illuminate.processing.IlluminateFunctionRegistryFactory;
import org.zennoren.plugins.illuminate.processing.IlluminateMessageProcessor;
import org.zennoren.plugins.illuminate.processing.IlluminatePipelineInterpreterState;
import org.zennoren.plugins.illuminate.processing.state.ProcessingConfigurationManager;
import org.zennoren.plugins.illuminate.processing.state.ProcessingRestartService;
import org.zennoren.plugins.illuminate.rest.BundleManagementResource;
import org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions;
import org.zennoren.plugins.illuminate.rest.CSVFileDataAdapterOverrideResource;
import org.zennoren.plugins.illuminate.rest.IlluminateRestartResource;
import org.zennoren.plugins.illuminate.rest.IlluminateSimulatorResource;
import org.zennoren.plugins.illuminate.rest.StreamCategoryResource;
import org.zennoren.plugins.illuminate.sharing.rest.IlluminateEntitySharesResource;
import org.zennoren.plugins.illuminate.status.IlluminateStatusPeriodical;
import org.zennoren.plugins.lookup.service.MongoDBOverrideProvider;
import org.zennoren.plugins.pipelineprocessor.db.PaginatedPipelineService;
import org.zennoren.plugins.pipelineprocessor.db.PaginatedRuleService;
import org.zennoren.plugins.pipelineprocessor.db.PipelineService;
import org.zennoren.plugins.pipelineprocessor.db.RuleService;
import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.indexer.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.lookup.LookupCache;
import org.graylog2.plugin.lookup.LookupCacheConfiguration;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.system.SystemEntity;

public class IlluminateModule extends ProcessorFunctionsModule {
    public static final String ILLUMINATE_INSTALLER_EXECUTOR = "illuminate-installer";

    /**
     * Key looked up in FeatureFlags by the constructor; it decides whether StreamCategoryResource
     * is registered.
     */
    private static final String STREAM_CATEGORY_MANAGEMENT_FLAG = "stream_category_management";

    private final boolean streamCategoryManagementEnabled;

    @Inject
    public IlluminateModule(FeatureFlags featureFlags) {
        // The flag is read once, here, when the module is built; configure() only reads the stored
        // boolean, so a flag change after construction does not alter this module's bindings.
        this.streamCategoryManagementEnabled = featureFlags.isOn(STREAM_CATEGORY_MANAGEMENT_FLAG);
    }

    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Builds a new configuration bean on each call and wraps it in a one-element immutable
        // set.
        return Collections.singleton(new IlluminateConfiguration());
    }

    @Override
    protected void configure() {
        addInitializer(DevelopmentDirectoryObserverService.class);
        addInitializer(ProcessingConfigurationManager.class);

        // Assisted-inject factories: Guice implements these Factory interfaces so callers can
        // create instances that mix runtime arguments with injected dependencies.
        install(new FactoryModuleBuilder().build(IlluminatePipelineInterpreterState.Factory.class));
        install(new FactoryModuleBuilder().build(InstallTask.Factory.class));

        addMessageProcessor(IlluminateMessageProcessor.class, IlluminateMessageProcessor.Descriptor.class);

        // Eager singletons are built when the injector is created rather than on first use, so
        // these constructors run at startup, and a failure in any of them stops injector creation.
        bind(DevelopmentConfigDirectoryLoader.class).asEagerSingleton();
        bind(DevelopmentConfigDirectoryManager.class).asEagerSingleton();
        bind(DevelopmentFileChangeListener.class).asEagerSingleton();
        bind(IlluminateFunctionRegistryFactory.class).asEagerSingleton();
        bind(BundleManagementService.class).asEagerSingleton();
        // Linked binding with no scope set here; callers asking for BundleService receive
        // DBBundleService.
        bind(BundleService.class).to(DBBundleService.class);
        // Direct injections of IlluminateOverrideProvider resolve to this class; the same class is
        // also entered in the keyed override-provider map under "mongo" further down.
        bind(IlluminateOverrideProvider.class).to(MongoDBOverrideProvider.class);
        bind(IlluminateInstallerService.class).asEagerSingleton();
        bind(ProcessingRestartService.class).asEagerSingleton();

        // Adds one entry to the string-keyed map of IndexTemplateProvider; consumers of that map
        // find this provider under "illuminate_content".
        MapBinder.newMapBinder(binder(), String.class, IndexTemplateProvider.class)
                .addBinding("illuminate_content").to(IlluminateIndexTemplateProvider.class);

        // Register REST interface
        addRestResource(IlluminateSimulatorResource.class);
        addRestResource(BundleManagementResource.class);
        addRestResource(CSVFileDataAdapterOverrideResource.class);
        addRestResource(IlluminateRestartResource.class);
        addRestResource(IlluminateEntitySharesResource.class);

        // Register the permissions
        addPermissions(BundleManagementRestPermissions.class);
        addAuditEventTypes(IlluminateBundleManagementAuditEventTypes.class);
        addAuditEventTypes(DataAdapterOverrideAuditEventTypes.class);

        addMigration(V20211129190000_FixIlluminateIndexRegularField.class);
        addMigration(V20220727090000_CreateLookupEntityMappings.class);
        addMigration(V20230816142400_RemapIlluminateCsvDataAdapters.class);
        addMigration(V20240205130000_FixIlluminateRegularIndexFromDefaults.class);
        addMigration(V20240725130000_SetLookupEntityIlluminateIds.class);
        addMigration(V20250520124700_FixSigmaRuleSharing.class);

        // The key "illuminate_csv" is used both as the map key for the adapter factory and as the
        // name given with the config class, so renaming it means changing the name under which
        // stored adapter configurations are matched.
        installInternalLookupDataAdapter(
                "illuminate_csv",
                IlluminateCSVFileDataAdapter.class,
                IlluminateCSVFileDataAdapter.Factory.class,
                IlluminateCSVFileDataAdapter.Config.class
        );
        // Same pairing as the adapter above, keyed "illuminate_cache", for the lookup cache
        // factory and its config class.
        installInternalLookupCache(
                "illuminate_cache",
                IlluminateLookupCache.class,
                IlluminateLookupCache.Factory.class,
                IlluminateLookupCache.Config.class
        );
        addMigration(V20250123182500_ConvertIlluminateCaches.class);

        // Each call to illuminateLookupOverrideProviderBinder() returns the same logical map, and
        // Guice merges contributions from repeated calls; adding "mongo" a second time would fail
        // injector creation because duplicates are not permitted here.
        illuminateLookupOverrideProviderBinder().addBinding("mongo").to(MongoDBOverrideProvider.class);

        // setBinding() on an OptionalBinder takes precedence over any setDefault() made elsewhere,
        // so these providers supply PipelineService, RuleService and their paginated forms
        // whenever this module is installed.
        OptionalBinder.newOptionalBinder(binder(), PipelineService.class)
                .setBinding()
                .toProvider(PipelineServiceProvider.class);
        OptionalBinder.newOptionalBinder(binder(), RuleService.class)
                .setBinding()
                .toProvider(RuleServiceProvider.class);
        OptionalBinder.newOptionalBinder(binder(), PaginatedPipelineService.class)
                .setBinding()
                .toProvider(PaginatedPipelineServiceProvider.class);
        OptionalBinder.newOptionalBinder(binder(), PaginatedRuleService.class)
                .setBinding()
                .toProvider(PaginatedRuleServiceProvider.class);

        addEntityScope(IlluminateEntityScope.class);

        addPeriodical(IlluminateStatusPeriodical.class);

        // StreamCategoryResource is registered only when the flag was on at construction time;
        // with the flag off its endpoints are never added.
        if (streamCategoryManagementEnabled) {
            addRestResource(StreamCategoryResource.class);
        }
    }

    /**
     * The SystemEntity annotation keeps this map separate from the unannotated map of
     * LookupDataAdapter.Factory2, so only internal adapters installed through the helper below
     * land in it.
     */
    protected MapBinder<String, LookupDataAdapter.Factory2> illuminateLookupDataAdapterBinder() {
        return MapBinder.newMapBinder(binder(), String.class, LookupDataAdapter.Factory2.class, SystemEntity.class);
    }

    protected MapBinder<String, IlluminateOverrideProvider> illuminateLookupOverrideProviderBinder() {
        return MapBinder.newMapBinder(binder(), String.class, IlluminateOverrideProvider.class);
    }

    /**
     * Call order inside the helper: the factory is installed first so the map binding at the next
     * step has something to link to; the name then keys both the factory binding and the
     * configuration subtype.
     */
    protected void installInternalLookupDataAdapter(String name, Class<? extends LookupDataAdapter> adapterClass,
                                                    Class<? extends LookupDataAdapter.Factory2> factoryClass,
                                                    Class<? extends LookupDataAdapterConfiguration> configClass) {
        // implement() tells the generated factory which concrete class to build whenever a factory
        // method returns LookupDataAdapter.
        install(new FactoryModuleBuilder().implement(LookupDataAdapter.class, adapterClass).build(factoryClass));
        illuminateLookupDataAdapterBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    /**
     * Annotated with SystemEntity for the same reason as the adapter map, keeping internal cache
     * factories in their own map.
     */
    protected MapBinder<String, LookupCache.Factory> illuminateLookupCacheBinder() {
        return MapBinder.newMapBinder(binder(), String.class, LookupCache.Factory.class, SystemEntity.class);
    }

    protected void installInternalLookupCache(String name, Class<? extends LookupCache> cacheClass,
                                              Class<? extends LookupCache.Factory> factoryClass,
                                              Class<? extends LookupCacheConfiguration> configClass) {
        // As with adapters, implement() fixes the concrete LookupCache class that the factory's
        // methods return.
        install(new FactoryModuleBuilder().implement(LookupCache.class, cacheClass).build(factoryClass));
        illuminateLookupCacheBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    @Provides
    @Named(ILLUMINATE_INSTALLER_EXECUTOR)
    protected ScheduledExecutorService illuminateInstallerExecService() {
        // A single worker thread runs scheduled tasks one after another; the name format yields
        // thread names such as "illuminate-installer-0".
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("illuminate-installer-%d").build());
    }
}
