/*
 * Guice plugin module that wires data tiering. It adds a config bean and audit event types, binds
 * snapshot adapters and the tiering status and orchestrator services, builds rollover factories,
 * and registers JSON subtype names. The injected DataTieringChecker is read once inside configure,
 * so whether the warm-tier repository REST resource exists is decided when the module is set up.
 * Everything else is bound regardless of that check.
 */
package org.zennoren.plugins.datatiering;

import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.OptionalBinder;

import jakarta.inject.Inject;

import java.util.Set;

import org.zennoren.plugins.datatiering.auditlog.DataTieringAuditEventTypes;
import org.zennoren.plugins.datatiering.binding.SnapshotsAdapterProvider;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringOrchestrator;
import org.zennoren.plugins.datatiering.repository.rest.FsRepositoryRequest;
import org.zennoren.plugins.datatiering.repository.rest.GcsRepositoryRequest;
import org.zennoren.plugins.datatiering.repository.rest.HdfsRepositoryRequest;
import org.zennoren.plugins.datatiering.repository.rest.S3RepositoryRequest;
import org.zennoren.plugins.datatiering.repository.rest.WarmTierRepositoryResource;
import org.zennoren.plugins.datatiering.rollover.Rollover;
import org.zennoren.plugins.datatiering.rollover.RolloverJob;
import org.graylog2.datatiering.DataTieringChecker;
import org.graylog2.datatiering.DataTieringOrchestrator;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.rest.models.system.indices.DataTieringStatusService;
import org.graylog2.storage.SearchVersion;

public class EnterpriseModuleDataTiering extends PluginModule {
    /**
     * Consulted only in configure, to decide whether the repository REST endpoint is registered.
     */
    private final DataTieringChecker dataTieringChecker;

    @Inject
    public EnterpriseModuleDataTiering(DataTieringChecker dataTieringChecker) {
        this.dataTieringChecker = dataTieringChecker;
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Contributes a fresh DataTierConfiguration instance as this plugin's single configuration
        // bean.
        return Set.of(new DataTierConfiguration());
    }

    @Override
    protected void configure() {
        addAuditEventTypes(DataTieringAuditEventTypes.class);

        // The warm-tier repository endpoint is only added when data tiering is enabled; with it
        // off, the repository request subtypes below are still registered but no resource of this
        // module serves them.
        if (dataTieringChecker.isEnabled()) {
            addRestResource(WarmTierRepositoryResource.class);
        }

        // Declares the SearchVersion-to-SnapshotsAdapter map even with no entries here, so the map
        // can be injected and other modules can add one adapter per search version; a plain
        // SnapshotsAdapter injection is served by SnapshotsAdapterProvider.
        MapBinder.newMapBinder(binder(), SearchVersion.class, SnapshotsAdapter.class);
        bind(SnapshotsAdapter.class).toProvider(SnapshotsAdapterProvider.class);
        // Eager singleton, so the listener is created at injector startup rather than on first
        // use.
        bind(SnapshotsEventListener.class).asEagerSingleton();
        // setBinding replaces any default another module gave this optional binding with
        // DataTieringStatusServiceImpl; the orchestrator binding below works the same way.
        OptionalBinder.newOptionalBinder(binder(), DataTieringStatusService.class)
                .setBinding()
                .to(DataTieringStatusServiceImpl.class);

        // Assisted-inject factories: Guice generates the Rollover.Factory and RolloverJob.Factory
        // implementations, whose create methods mix caller arguments with injected dependencies.
        install(new FactoryModuleBuilder().build(Rollover.Factory.class));
        install(new FactoryModuleBuilder().build(RolloverJob.Factory.class));

        OptionalBinder.newOptionalBinder(binder(), DataTieringOrchestrator.class)
                .setBinding()
                .to(HotWarmDataTieringOrchestrator.class);

        // Names used as type discriminators when JSON is read into the polymorphic config and
        // repository request types; for example, "s3" selects S3RepositoryRequest.
        registerJacksonSubtype(HotWarmDataTieringConfig.class, "hot_warm");

        registerJacksonSubtype(FsRepositoryRequest.class, "fs");
        registerJacksonSubtype(S3RepositoryRequest.class, "s3");
        registerJacksonSubtype(GcsRepositoryRequest.class, "gcs");
        registerJacksonSubtype(HdfsRepositoryRequest.class, "hdfs");
    }
}
