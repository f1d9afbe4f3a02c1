/*
 * Guice wiring for the data lake plugin, driven by one `enabled` switch and two feature flags that
 * are read once in the constructor. When `enabled` is false, `configure` registers only the
 * Jackson subtypes of the three scheduler jobs and returns, and `getConfigBeans` omits the
 * journal, Iceberg and system config beans. Otherwise the module binds the scheduler jobs,
 * assisted-inject factories, journal, output, migrations, REST resources and services, then
 * installs `TrinoModule` and the nested `DataLakeViewsModule` with the same flags. The flags
 * decide which search bindings exist, so code that injects a flag-dependent binding only works
 * when that flag is on.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.collect.Sets;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;
import com.google.inject.name.Names;

import java.util.Set;
import java.util.concurrent.Semaphore;

import org.zennoren.plugins.datawarehouse.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeReader;
import org.zennoren.plugins.datawarehouse.archive.DataLakeRetentionPeriodical;
import org.zennoren.plugins.datawarehouse.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datawarehouse.audit.DataLakeAuditEventTypes;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendMonitorService;
import org.zennoren.plugins.datawarehouse.backendaccess.FSBackendAccessValidationEventHandler;
import org.zennoren.plugins.datawarehouse.common.search.DataLakeSearchResult;
import org.zennoren.plugins.datawarehouse.externaldatalake.info.DataLakeInfoProvider;
import org.zennoren.plugins.datawarehouse.externaldatalake.rest.DataLakesInfoResource;
import org.zennoren.plugins.datawarehouse.externaldatalake.search.ExternalDataLakeBackend;
import org.zennoren.plugins.datawarehouse.externaldatalake.search.ExternalDataLakeBackendQuery;
import org.zennoren.plugins.datawarehouse.externaldatalake.search.ExternalDataLakeRowListHandler;
import org.zennoren.plugins.datawarehouse.externaldatalake.search.ExternalDataLakeRowsList;
import org.zennoren.plugins.datawarehouse.externaldatalake.search.ExternalDataLakeSearchTypeHandler;
import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.iceberg.info.InternalDataLakeInfoProvider;
import org.zennoren.plugins.datawarehouse.iceberg.io.CustomFileIOMetricsContext;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeNativeIcebergTableScanQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.jobs.DataLakeSearchJobService;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.QueryProgressListener;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.QueryProgressListenerFactory;
import org.zennoren.plugins.datawarehouse.iceberg.query.progress.StoreProgressInSearchJobStateQueryProgressListener;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergBackend;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergBackendQuery;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergRowListHandler;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergRowsList;
import org.zennoren.plugins.datawarehouse.iceberg.search.IcebergSearchTypeHandler;
import org.zennoren.plugins.datawarehouse.migration.V20240715065605_DeleteInstantArchving;
import org.zennoren.plugins.datawarehouse.migration.V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.migration.V20240813151532_MigrateDWHRestoreJob;
import org.zennoren.plugins.datawarehouse.migration.V20250210101120_MigrateDwhUserToDataLakeUser;
import org.zennoren.plugins.datawarehouse.migration.V20250213172943_MigrateJobDefinitionTitlesAndDescriptions;
import org.zennoren.plugins.datawarehouse.migration.V20250314105000_AssignBackendToCluster;
import org.zennoren.plugins.datawarehouse.output.DataLakeArchiveSelectionService;
import org.zennoren.plugins.datawarehouse.output.DataLakeFilterCreationValidator;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalConfig;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalProvider;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalReader;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalWriter;
import org.zennoren.plugins.datawarehouse.output.DataLakeOutput;
import org.zennoren.plugins.datawarehouse.rest.DataLakeBackendResource;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigResource;
import org.zennoren.plugins.datawarehouse.rest.DataLakeQueryResource;
import org.zennoren.plugins.datawarehouse.rest.DataLakeResource;
import org.zennoren.plugins.datawarehouse.rest.DataLakeRestPermissions;
import org.zennoren.plugins.datawarehouse.rest.DataLakeSettingsProvider;
import org.zennoren.plugins.datawarehouse.rest.DataLakeStreamDeletionGuard;
import org.zennoren.plugins.datawarehouse.trino.TrinoModule;
import org.zennoren.plugins.datawarehouse.trino.config.TrinoConnectionConfiguration;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.db.SearchJobService;
import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.shared.journal.Journal;
import org.graylog2.streams.filters.DestinationFilterCreationValidator;

public class DataLakeModule extends ViewsModule {

    /**
     * When false, `configure` stops after registering job subtypes and `getConfigBeans` omits the
     * journal, Iceberg and system config beans.
     */
    private final boolean enabled;
    /**
     * Feature flag names passed to `FeatureFlags.isOn` in the constructor.
     */
    public static final String ICEBERG_DATA_LAKE_SEARCH = "data_warehouse_search";
    public static final String EXTERNAL_DATA_LAKE_SEARCH = "external_data_lake_search";
    public static final String EXTERNAL_DATA_LAKE_QUERY_SERVICE = "external_data_lake_query_service";

    /**
     * Both flags are captured as final values at construction, so one module instance never sees
     * later flag changes.
     */
    private final boolean icebergSearchEnabled;
    private final boolean externalDataLakeSearchEnabled;
    private final Configuration configuration;

    public DataLakeModule(final Configuration configuration, final FeatureFlags featureFlags, final boolean enabled) {
        this.enabled = enabled;
        this.icebergSearchEnabled = featureFlags.isOn(ICEBERG_DATA_LAKE_SEARCH);
        this.externalDataLakeSearchEnabled = featureFlags.isOn(EXTERNAL_DATA_LAKE_SEARCH);
        this.configuration = configuration;
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // The query configuration bean does not depend on `enabled`. With both flags off this set
        // is empty, and with either flag on it holds one `DataLakeQueryConfiguration`.
        final Set<PluginConfigBean> searchConfig = !icebergSearchEnabled && !externalDataLakeSearchEnabled ? Set.of() : Set.of(new DataLakeQueryConfiguration());
        Set<PluginConfigBean> config = enabled
                ? Set.of(new DataLakeJournalConfig(configuration), new DataLakeIcebergConfiguration(), new DataLakeSystemConfig())
                : Set.of();
        // The Trino connection bean depends only on the external search flag. For example,
        // `enabled` false with only the external flag on still returns the query and Trino beans.
        final Set<PluginConfigBean> trinoConfig = this.externalDataLakeSearchEnabled ? Set.of(new TrinoConnectionConfiguration()) : Set.of();
        // `Sets.union` returns an unmodifiable view over the three sets. For example, `enabled`
        // true with both flags off yields exactly the journal, Iceberg and system beans.
        return Sets.union(Sets.union(searchConfig, config), trinoConfig);
    }

    @Override
    protected void configure() {
        if (!enabled) {
            // Job types are registered even when the data lake is not enabled
            registerJacksonSubtype(DataLakeRetrievalJob.Data.class, "data-warehouse-retrieval-v1");
            registerJacksonSubtype(DataLakeRetrievalJob.Config.class, "data-warehouse-retrieval-v1");

            registerJacksonSubtype(DataLakeDeletionJob.Data.class, "data-warehouse-delete-v1");
            registerJacksonSubtype(DataLakeDeletionJob.Config.class, "data-warehouse-delete-v1");

            registerJacksonSubtype(DataLakeOptimizeJob.Data.class, "data-warehouse-optimize-v1");
            registerJacksonSubtype(DataLakeOptimizeJob.Config.class, "data-warehouse-optimize-v1");
            // Returning here skips every other binding, including `TrinoModule`, the nested views
            // module and the backend service choice.
            return;
        }

        // Registered without an explicit name, unlike the job classes above.
        registerJacksonSubtype(IcebergRowsList.class);
        registerJacksonSubtype(ExternalDataLakeRowsList.class);

        // scheduler jobs for retrieval, deletion and optimization
        addDataLakeJobs();
        // anything that requires installing factories for objects being injected
        installDataLakeFactories();
        // creating bindings for journal and data lake output
        addJournalBindings();
        // Registers `DataLakeOutput` as a filtered message output under the name "data-warehouse".
        addFilteredMessageOutput("data-warehouse", DataLakeOutput.class);

        // `setBinding` replaces any default set elsewhere for `DestinationFilterCreationValidator`
        // with the data lake validator.
        OptionalBinder.newOptionalBinder(binder(), DestinationFilterCreationValidator.class)
                .setBinding()
                .to(DataLakeFilterCreationValidator.class);

        addPluginUISettingsProvider("org.zennoren.plugins.storage.data_warehouse", DataLakeSettingsProvider.class);
        addStreamDeletionGuard(DataLakeStreamDeletionGuard.class);

        addMigrations();

        // `Scopes.SINGLETON` gives one shared instance; the `asEagerSingleton` bindings that
        // follow are also created when the injector is built.
        bind(IcebergCatalogFactory.class).in(Scopes.SINGLETON);
        bind(DataLakeJournalWriter.class).in(Scopes.SINGLETON);
        bind(DataLakeService.class).asEagerSingleton();
        bind(DataLakeEstimationService.class).asEagerSingleton();
        bind(DataLakeArchiveSelectionService.class).asEagerSingleton();
        // Both bindings below exist only with the Iceberg search flag on. Injecting
        // `QueryProgressListenerFactory` or the named query service without it fails at injection
        // time.
        if (icebergSearchEnabled) {
            // The assisted factory builds `StoreProgressInSearchJobStateQueryProgressListener`
            // whenever `QueryProgressListenerFactory` is asked for a `QueryProgressListener`.
            install(new FactoryModuleBuilder()
                    .implement(QueryProgressListener.class, StoreProgressInSearchJobStateQueryProgressListener.class)
                    .build(QueryProgressListenerFactory.class));

            // Consumers must ask for `DataLakeQueryService` with
            // `@Named("DataLakeNativeIcebergTableScanQueryService")`; no unnamed binding is made
            // here.
            bind(DataLakeQueryService.class)
                    .annotatedWith(Names.named("DataLakeNativeIcebergTableScanQueryService"))
                    .to(DataLakeNativeIcebergTableScanQueryService.class)
                    .asEagerSingleton();
        }
        // Installed whenever the module is enabled; the flag is passed on so `TrinoModule` can
        // decide its own bindings.
        install(new TrinoModule(externalDataLakeSearchEnabled));

        // The search job service override and the license check validator apply when at least one
        // search flag is on; with both off, any default `SearchJobService` stays in place.
        if (icebergSearchEnabled || externalDataLakeSearchEnabled) {
            OptionalBinder.newOptionalBinder(binder(), SearchJobService.class).setBinding().to(DataLakeSearchJobService.class).in(Scopes.SINGLETON);
            registerSearchValidator(DataLakeLicenseCheckValidator.class);
        }
        // Unlike the search job service, the stream query explainer is overridden regardless of
        // the search flags.
        OptionalBinder.newOptionalBinder(binder(), StreamQueryExplainer.class).setBinding().to(DataLakeStreamQueryExplainer.class);
        bind(FSBackendAccessValidationEventHandler.class).asEagerSingleton();
        bind(DataLakeNotificationService.class).asEagerSingleton();

        addRestResources();

        // Adds `DataLakeRuntimeService` to the service set as a single shared instance.
        serviceBinder().addBinding().to(DataLakeRuntimeService.class).in(Scopes.SINGLETON);

        addPeriodical(DataLakeRetentionPeriodical.class);

        // Search backends and handlers live in the nested module below, which receives the same
        // two flags.
        install(new DataLakeViewsModule(icebergSearchEnabled, externalDataLakeSearchEnabled));

        // Exactly one `DataLakeBackendService` implementation is bound, chosen by
        // `Configuration.isCloud()`.
        if (configuration.isCloud()) {
            bind(DataLakeBackendService.class).to(DataLakeCloudBackendService.class).asEagerSingleton();
        } else {
            bind(DataLakeBackendService.class).to(DataLakeDBBackendService.class).asEagerSingleton();
        }
    }

    private void addMigrations() {
        addMigration(V20240715065605_DeleteInstantArchving.class);
        addMigration(V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig.class);
        addMigration(V20240813151532_MigrateDWHRestoreJob.class);
        addMigration(V20250210101120_MigrateDwhUserToDataLakeUser.class);
        addMigration(V20250213172943_MigrateJobDefinitionTitlesAndDescriptions.class);
        addMigration(V20250314105000_AssignBackendToCluster.class);
    }

    private void addRestResources() {
        // The set binder is created even when no provider is added, so `Set<DataLakeInfoProvider>`
        // can still be injected and is empty with the Iceberg flag off.
        final Multibinder<DataLakeInfoProvider> dataLakeInfoProvidersBinder = Multibinder.newSetBinder(binder(), DataLakeInfoProvider.class);
        if (icebergSearchEnabled) {
            dataLakeInfoProvidersBinder.addBinding().to(InternalDataLakeInfoProvider.class);
            // The query REST resource is added only when the Iceberg search flag is on; the
            // resources below are always added.
            addRestResource(DataLakeQueryResource.class);
        }

        addRestResource(DataLakeResource.class);
        addRestResource(DataLakeBackendResource.class);
        addRestResource(DataLakesInfoResource.class);
        addRestResource(DataLakeConfigResource.class);
        addPermissions(DataLakeRestPermissions.class);
        addAuditEventTypes(DataLakeAuditEventTypes.class);
    }

    /**
     * No `implement` call is made, so each factory builds the return types declared on its
     * interface, using their assisted constructors.
     */
    private void installDataLakeFactories() {
        install(new FactoryModuleBuilder().build(DataLakeReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataLakeJournalReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataLakeCatalogRefreshService.Factory.class));
        install(new FactoryModuleBuilder().build(BackendMonitorService.Factory.class));
        install(new FactoryModuleBuilder().build(CustomFileIOMetricsContext.Factory.class));
    }

    private void addJournalBindings() {
        // Both the annotated `Journal` binding and the service set entry are served through
        // `DataLakeJournalProvider`.
        bind(Journal.class).annotatedWith(DataLakeJournal.class).toProvider(DataLakeJournalProvider.class);
        // One `Semaphore` instance is shared by every `@DataLakeJournalSignal` injection point. It
        // starts with zero permits, so `acquire` blocks until another party calls `release`.
        bind(Semaphore.class).annotatedWith(DataLakeJournalSignal.class).toInstance(new Semaphore(0));
        // The provider is registered as a service in singleton scope so it takes part in the
        // service lifecycle.
        serviceBinder().addBinding().toProvider(DataLakeJournalProvider.class).in(Scopes.SINGLETON);
    }

    /**
     * Each job pairs a type name with its job class, factory, config class and data class. The
     * names must stay equal to those registered in the disabled branch of `configure`.
     */
    private void addDataLakeJobs() {
        addSchedulerJob("data-warehouse-retrieval-v1",
                DataLakeRetrievalJob.class,
                DataLakeRetrievalJob.Factory.class,
                DataLakeRetrievalJob.Config.class,
                DataLakeRetrievalJob.Data.class);

        addSchedulerJob("data-warehouse-delete-v1",
                DataLakeDeletionJob.class,
                DataLakeDeletionJob.Factory.class,
                DataLakeDeletionJob.Config.class,
                DataLakeDeletionJob.Data.class);

        addSchedulerJob("data-warehouse-optimize-v1",
                DataLakeOptimizeJob.class,
                DataLakeOptimizeJob.Factory.class,
                DataLakeOptimizeJob.Config.class,
                DataLakeOptimizeJob.Data.class);
    }

    /**
     * Holds the search-specific Jackson subtypes and the query backend and search type handler map
     * bindings, which are gated by the flags given to its constructor.
     */
    private static class DataLakeViewsModule extends ViewsModule {
        private final boolean icebergSearchEnabled;
        private final boolean externalDataLakeSearchEnabled;

        public DataLakeViewsModule(final boolean icebergSearchEnabled, final boolean externalDataLakeSearchEnabled) {
            this.icebergSearchEnabled = icebergSearchEnabled;
            this.externalDataLakeSearchEnabled = externalDataLakeSearchEnabled;
        }

        @Override
        protected void configure() {
            // The backend query subtype names are registered regardless of the flags and equal the
            // map keys used below, so queries of either type can be deserialized even when their
            // backend is not bound.
            registerJacksonSubtype(IcebergBackendQuery.class, "data_warehouse_iceberg");
            registerJacksonSubtype(ExternalDataLakeBackendQuery.class, "data_warehouse_external_data_lake");

            registerJacksonSubtype(DataLakeSearchResult.class);

            // With the Iceberg flag off there is no "data_warehouse_iceberg" backend entry, so
            // queries of that type have no backend to run on.
            if (icebergSearchEnabled) {
                queryBackendBinder().addBinding("data_warehouse_iceberg").to(IcebergBackend.class);
                icebergSearchTypeHandlerBinder().addBinding("iceberg-rows").to(IcebergRowListHandler.class);
            }
            // Same gating for the external backend under the key
            // "data_warehouse_external_data_lake" and its "external-data-lake-rows" handler.
            if (externalDataLakeSearchEnabled) {
                queryBackendBinder().addBinding("data_warehouse_external_data_lake").to(ExternalDataLakeBackend.class);
                externalDataLakeSearchTypeHandlerBinder().addBinding("external-data-lake-rows").to(ExternalDataLakeRowListHandler.class);
            }
        }

        /**
         * The anonymous `TypeLiteral` subclass captures the full generic value type from this
         * method's return type. Repeated calls with the same types contribute to one map binding,
         * not separate maps.
         */
        private MapBinder<String, IcebergSearchTypeHandler<? extends SearchType>> icebergSearchTypeHandlerBinder() {
            return MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<>() {
            });
        }
        /**
         * Same pattern as the Iceberg map binder, keyed by string, for external data lake search
         * type handlers.
         */
        private MapBinder<String, ExternalDataLakeSearchTypeHandler<? extends SearchType>> externalDataLakeSearchTypeHandlerBinder() {
            return MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<>() {
            });
        }
    }
}
