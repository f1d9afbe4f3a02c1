/*
 * Wires the asset feature into a Guice-based plugin. It registers permissions, audit event types,
 * REST resources, migrations, a periodical, pipeline functions, scheduler jobs and two singleton
 * services. Asset kinds, asset sources, import backends and scanners are each added through one
 * helper. That helper installs an assisted-inject factory, puts the factory into a string-keyed
 * MapBinder, and passes the same string to registerJacksonSubtype for the matching details or
 * config class. The shared string is what ties a serialized type name to the factory looked up
 * under it, so the two must stay identical for each kind.
 */
package org.zennoren.plugins.securityapp.asset;

import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.migrations.V20230512151200_CreateAssetPriorities;
import org.zennoren.plugins.migrations.V20231114200000_UpdateUserAssetImportConfigUniqueIdAttribute;
import org.zennoren.plugins.migrations.V20240703070000_SetAssetCreationDate;
import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.zennoren.plugins.securityapp.asset.checkpointing.NessusCheckpoint;
import org.zennoren.plugins.securityapp.asset.model.Asset;
import org.zennoren.plugins.securityapp.asset.model.AssetDetails;
import org.zennoren.plugins.securityapp.asset.model.GroupAsset;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.processing.AddAssetCategories;
import org.zennoren.plugins.securityapp.asset.processing.MachineAssetLookup;
import org.zennoren.plugins.securityapp.asset.processing.MachineAssetUpdate;
import org.zennoren.plugins.securityapp.asset.processing.RemoveAssetCategories;
import org.zennoren.plugins.securityapp.asset.processing.SetAssociatedAssets;
import org.zennoren.plugins.securityapp.asset.processing.UserAssetLookup;
import org.zennoren.plugins.securityapp.asset.rest.AssetAuditEventTypes;
import org.zennoren.plugins.securityapp.asset.rest.AssetHistoryResource;
import org.zennoren.plugins.securityapp.asset.rest.AssetPermissions;
import org.zennoren.plugins.securityapp.asset.rest.AssetResource;
import org.zennoren.plugins.securityapp.asset.rest.CategoryResource;
import org.zennoren.plugins.securityapp.asset.rest.PriorityResource;
import org.zennoren.plugins.securityapp.asset.scheduling.AssetJobSchedulingService;
import org.zennoren.plugins.securityapp.asset.scheduling.AssetSourceSyncJob;
import org.zennoren.plugins.securityapp.asset.scheduling.ScannerSyncJob;
import org.zennoren.plugins.securityapp.asset.sources.client.msgraph.MSGraphConnector;
import org.zennoren.plugins.securityapp.asset.sources.model.ADAssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.ADMachineAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.ADUserAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.LDAPAssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.LDAPMachineAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.LDAPUserAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.microsoft365.MS365AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.microsoft365.MS365MachineAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.microsoft365.MS365UserAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportBackendResource;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResource;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetSourceBackendResource;
import org.zennoren.plugins.securityapp.asset.vulnerability.NessusScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.ScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.ScannerUploadEntity;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.ScannerConfig;
import org.zennoren.plugins.securityapp.asset.vulnerability.msdefender.DefenderScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScannersResource;
import org.zennoren.plugins.securityapp.migrations.V20231101144500_AddInitialAssetRevision;
import org.zennoren.plugins.securityapp.migrations.V20231120131500_CleanupExcessRevisions;
import org.zennoren.plugins.securityapp.migrations.V20240716125600_AddAssetVulnerabilityType;
import org.zennoren.plugins.securityapp.migrations.V20240821143000_CopyAssetDnToSourceId;
import org.zennoren.plugins.securityapp.migrations.V20240823150000_SetNormalizedAssetRiskScore;
import org.zennoren.plugins.securityapp.migrations.V20250110174800_DropUniqueNameIndexForAssets;
import org.zennoren.plugins.securityapp.migrations.V20250709110000_CleanUpAssetLatitudeLongitude;
import org.graylog2.plugin.PluginConfigBean;

public class AssetModule extends ProcessorFunctionsModule {

    /**
     * Offers exactly one config bean, a fresh AssetConfiguration, in an immutable single-element
     * set.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.singleton(new AssetConfiguration());
    }

    @Override
    protected void configure() {
        addPermissions(AssetPermissions.class);
        addAuditEventTypes(AssetAuditEventTypes.class);

        // Assets API
        addRestResource(AssetResource.class);
        // Each resource class is handed to the inherited addRestResource, one call per class.
        addRestResource(CategoryResource.class);
        addRestResource(PriorityResource.class);
        addRestResource(AssetSourceBackendResource.class);
        addRestResource(AssetImportBackendResource.class);
        addRestResource(AssetImportResource.class);
        addRestResource(AssetHistoryResource.class);
        // Migration classes are added one call each; every class in this block is registered once.
        addMigration(V20230512151200_CreateAssetPriorities.class);
        addMigration(V20231101144500_AddInitialAssetRevision.class);
        addMigration(V20231120131500_CleanupExcessRevisions.class);
        // A recurring periodical task sits among the migrations here; it is registered through
        // addPeriodical, not addMigration.
        addPeriodical(AssetHistoryCleanupPeriodical.class);
        addMigration(V20231114200000_UpdateUserAssetImportConfigUniqueIdAttribute.class);
        addMigration(V20240703070000_SetAssetCreationDate.class);
        addMigration(V20240716125600_AddAssetVulnerabilityType.class);
        addMigration(V20240821143000_CopyAssetDnToSourceId.class);
        addMigration(V20240823150000_SetNormalizedAssetRiskScore.class);
        addMigration(V20250110174800_DropUniqueNameIndexForAssets.class);
        addMigration(V20250709110000_CleanUpAssetLatitudeLongitude.class);

        // Messages API
        addMessageProcessorFunction("set_associated_assets", SetAssociatedAssets.class);

        // Asset lookup functions
        addMessageProcessorFunction("machine_asset_lookup", MachineAssetLookup.class);
        // The first argument is the name under which each function class is registered with the
        // inherited helper, so pipeline rules refer to it by that string.
        addMessageProcessorFunction("user_asset_lookup", UserAssetLookup.class);

        // Asset update functions
        addMessageProcessorFunction("machine_asset_update", MachineAssetUpdate.class);
        // Category add and remove are registered as two separate functions, each with its own name
        // and class.
        addMessageProcessorFunction("add_asset_categories", AddAssetCategories.class);
        addMessageProcessorFunction("remove_asset_categories", RemoveAssetCategories.class);


        // Asset elements for serialization
        addAssetType("machine", MachineAsset.class, MachineAsset.Factory.class, MachineAsset.Details.class);
        // Each call binds its name ("machine", "user", "group") as a map key for the factory and
        // as the Jackson subtype name for the Details class, so the same name must work for both.
        addAssetType("user", UserAsset.class, UserAsset.Factory.class, UserAsset.Details.class);
        addAssetType("group", GroupAsset.class, GroupAsset.Factory.class, GroupAsset.Details.class);

        // Source names go into a separate map from asset and import-backend names. As a result,
        // "ldap" here cannot clash with the asset type keys.
        addAssetSourceType("ldap", LDAPAssetSourceBackend.class, LDAPAssetSourceBackend.Factory.class, LDAPAssetSourceBackend.Config.class);
        addAssetSourceType("active-directory", ADAssetSourceBackend.class, ADAssetSourceBackend.Factory.class, ADAssetSourceBackend.Config.class);
        addAssetSourceType("ms365", MS365AssetSourceBackend.class, MS365AssetSourceBackend.Factory.class, MS365AssetSourceBackend.Config.class);

        // Import backends are keyed per provider and per asset kind, for example "ldap_user_asset"
        // and "ldap_machine_asset". Each pairs one backend class with its own Factory and Config.
        addAssetImportBackendType("ldap_user_asset", LDAPUserAssetImportBackend.class, LDAPUserAssetImportBackend.Factory.class, LDAPUserAssetImportBackend.Config.class);
        addAssetImportBackendType("ldap_machine_asset", LDAPMachineAssetImportBackend.class, LDAPMachineAssetImportBackend.Factory.class, LDAPMachineAssetImportBackend.Config.class);
        addAssetImportBackendType("ad_user_asset", ADUserAssetImportBackend.class, ADUserAssetImportBackend.Factory.class, ADUserAssetImportBackend.Config.class);
        addAssetImportBackendType("ad_machine_asset", ADMachineAssetImportBackend.class, ADMachineAssetImportBackend.Factory.class, ADMachineAssetImportBackend.Config.class);
        addAssetImportBackendType("ms365_user_asset", MS365UserAssetImportBackend.class, MS365UserAssetImportBackend.Factory.class, MS365UserAssetImportBackend.Config.class);
        addAssetImportBackendType("ms365_machine_asset", MS365MachineAssetImportBackend.class, MS365MachineAssetImportBackend.Factory.class, MS365MachineAssetImportBackend.Config.class);

        // Scanner resources
        addRestResource(ScannersResource.class);
        // The scanner type name "nessus" also names its upload entry and prefixes its checkpoint
        // subtype. Only Nessus gets the upload entry and checkpoint below.
        addScanSourceType("nessus", NessusScannerService.class, NessusScannerService.Factory.class, NessusScannerService.Config.class);
        // Contributes one fixed upload entity, pairing the "nessus" name with a constant
        // identifier string, to the set built by ScannerUploadBinder.
        addScannerUpload(new ScannerUploadEntity("nessus", "000000000000000000000001"));
        // Makes NessusCheckpoint a Jackson subtype under "nessus_checkpoint", apart from the
        // scanner config subtype registered as "nessus".
        registerJacksonSubtype(NessusCheckpoint.class, "nessus_checkpoint");
        // Defender is registered only as a scan source type, with no upload entity or checkpoint
        // subtype.
        addScanSourceType("ms_defender", DefenderScannerService.class, DefenderScannerService.Factory.class, DefenderScannerService.Config.class);

        // Schedule jobs
        addSchedulerJob("vulnerability-scanner-sync-v1", ScannerSyncJob.class, ScannerSyncJob.Factory.class, ScannerSyncJob.Config.class);
        // Job type names carry a "-v1" suffix; each job is registered with its class, Factory and
        // Config.
        addSchedulerJob("asset-source-sync-v1", AssetSourceSyncJob.class, AssetSourceSyncJob.Factory.class, AssetSourceSyncJob.Config.class);
        // No implement() call is made here, so assisted inject builds whatever concrete type the
        // factory's methods declare as their return type.
        install(new FactoryModuleBuilder().build(AssetJobSchedulingService.Factory.class));

        // asEagerSingleton makes Guice create the handler when the injector is built rather than
        // on first use. It also adds it to the service multibinding.
        serviceBinder().addBinding().to(AssetEventRiskScoreHandler.class).asEagerSingleton();

        // Every class that injects MSGraphConnector receives one shared instance for the life of
        // the injector.
        bind(MSGraphConnector.class).in(Scopes.SINGLETON);
    }

    /**
     * implement(Asset.class, assetClass) tells assisted inject that factory methods returning
     * Asset must build assetClass. build(factoryClass) then creates the factory binding that the
     * map entry points to. Guice rejects two map entries with the same name when the injector is
     * created, so each name may be added once.
     */
    protected void addAssetType(String name, Class<? extends Asset> assetClass, Class<? extends Asset.Factory> factoryClass, Class<? extends AssetDetails> detailsClass) {
        install(new FactoryModuleBuilder()
                .implement(Asset.class, assetClass)
                .build(factoryClass));
        assetBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(detailsClass, name);
    }

    /**
     * MapBinder merges every newMapBinder call that uses the same key and value types into one
     * Map<String, Asset.Factory>. Calling this repeatedly therefore adds to a single map rather
     * than creating new ones.
     */
    protected MapBinder<String, Asset.Factory> assetBinder() {
        return MapBinder.newMapBinder(binder(), String.class, Asset.Factory.class);
    }

    /**
     * Follows the same three steps as addAssetType, but for source backends: a factory
     * implementing AssetSourceBackend, a map entry under name, and the config class registered as
     * a Jackson subtype under the same name.
     */
    protected void addAssetSourceType(String name, Class<? extends AssetSourceBackend> assetSourceClass, Class<? extends AssetSourceBackend.Factory<? extends AssetSourceBackend>> factoryClass, Class<? extends AssetSourceBackendConfig> configClass) {
        install(new FactoryModuleBuilder()
                .implement(AssetSourceBackend.class, assetSourceClass)
                .build(factoryClass));
        assetSourceBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    protected MapBinder<String, AssetSourceBackend.Factory<? extends AssetSourceBackend>> assetSourceBinder() {
        // A plain Class cannot express the wildcard generic value type, so the anonymous
        // TypeLiteral subclass captures it. Consumers must inject Map<String,
        // AssetSourceBackend.Factory<? extends AssetSourceBackend>> with exactly this type to
        // receive the entries.
        return MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<AssetSourceBackend.Factory<? extends AssetSourceBackend>>() {});
    }


    /**
     * Same pattern for import backends: backendClass becomes the AssetImportBackend built by the
     * factory, and configClass is registered as a Jackson subtype under name.
     */
    protected void addAssetImportBackendType(String name, Class<? extends AssetImportBackend> backendClass, Class<? extends AssetImportBackend.Factory<? extends AssetImportBackend>> factoryClass, Class<? extends AssetImportBackendConfig> configClass) {
        install(new FactoryModuleBuilder()
                .implement(AssetImportBackend.class, backendClass)
                .build(factoryClass));
        assetImportBackendBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    /**
     * Private, unlike the asset and source binders, but it still joins every entry into the single
     * map typed by this TypeLiteral.
     */
    private MapBinder<String, AssetImportBackend.Factory<? extends AssetImportBackend>> assetImportBackendBinder() {
        return MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<AssetImportBackend.Factory<? extends AssetImportBackend>>() {});
    }

    /**
     * Scanner types follow the same pattern: the factory builds backendClass as a ScannerService,
     * and the ScannerConfig subclass is registered as a Jackson subtype under name.
     */
    protected void addScanSourceType(String name, Class<? extends ScannerService> backendClass, Class<? extends ScannerService.Factory<? extends ScannerService>> factoryClass, Class<? extends ScannerConfig> configClass) {
        install(new FactoryModuleBuilder()
                .implement(ScannerService.class, backendClass)
                .build(factoryClass));
        scannerConfigServiceBinder().addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    /**
     * The TypeLiteral fixes the map value type to ScannerService.Factory<? extends
     * ScannerService>, which is the type consumers must request.
     */
    private MapBinder<String, ScannerService.Factory<? extends ScannerService>> scannerConfigServiceBinder() {
        return MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<ScannerService.Factory<? extends ScannerService>>() {});
    }

    /**
     * toInstance puts the given object itself into the set, so the entity is built here at module
     * configuration time.
     */
    protected void addScannerUpload(ScannerUploadEntity upload) {
        ScannerUploadBinder().addBinding().toInstance(upload);
    }

    /**
     * Multibinder.newSetBinder merges repeated calls for ScannerUploadEntity into one injectable
     * Set, so every addScannerUpload call adds to the same set.
     */
    protected Multibinder<ScannerUploadEntity> ScannerUploadBinder() {
        return Multibinder.newSetBinder(binder(), ScannerUploadEntity.class);
    }

}
