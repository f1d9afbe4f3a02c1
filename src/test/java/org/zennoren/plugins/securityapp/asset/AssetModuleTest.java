/*
 * Checks that starting the test server wires up the asset feature. It verifies which asset
 * migrations ran and the registered cleanup periodical and the running risk-score service. It also
 * checks the pipeline functions, asset types, source and import backends, scanners, job types and
 * upload entity. It confirms that the shared ObjectMapper resolves the polymorphic asset, source,
 * scanner, job and checkpoint types by their type names. A second test starts a separate host
 * server with a settings file that sets a negative history cap and expects start-up validation to
 * reject it.
 */
package org.zennoren.plugins.securityapp.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.github.joschi.jadconfig.ValidationException;
import com.google.common.util.concurrent.Service;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.standin.HostServer;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;
import org.zennoren.plugins.securityapp.asset.checkpointing.NessusCheckpoint;
import org.zennoren.plugins.securityapp.asset.model.Asset;
import org.zennoren.plugins.securityapp.asset.model.AssetDetails;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.microsoft365.MS365AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.vulnerability.ScannerService;
import org.zennoren.plugins.securityapp.asset.vulnerability.ScannerUploadEntity;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.ScannerConfig;
import org.zennoren.plugins.securityapp.asset.vulnerability.msdefender.DefenderScannerService;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;

class AssetModuleTest {
    /**
     * Looks up a generic binding; the TypeLiteral keeps the type arguments that a Class would
     * lose, which map and set bindings need.
     */
    private static <T> T get(Injector injector, TypeLiteral<T> type) {
        return injector.getInstance(Key.get(type));
    }

    @Test
    void wiresTheAssetFeatureAtStart() throws Exception {
        final Injector injector = TestServer.injector();

        final List<String> ran = new ArrayList<>();
        // Stored migration names carry a package prefix; the greedy pattern strips everything up
        // to the last ".V", so "a.b.V2023_X" becomes "V2023_X".
        TestServer.collection("migrations").find().forEach(done -> ran.add(done.getString("name").replaceAll(".*\\.V", "V")));
        // Keeps names that start with V20 and mention Asset, or that mention Revision anywhere.
        // The expected list follows the order in which the collection returns them.
        final List<String> assetMigrations = ran.stream().filter(name -> name.matches("V20\\d+_.*Asset.*|.*Revision.*")).toList();
        assertEquals(List.of("V20230512151200_CreateAssetPriorities", "V20231101144500_AddInitialAssetRevision",
                "V20231114200000_UpdateUserAssetImportConfigUniqueIdAttribute", "V20231120131500_CleanupExcessRevisions",
                "V20240703070000_SetAssetCreationDate", "V20240716125600_AddAssetVulnerabilityType", "V20240821143000_CopyAssetDnToSourceId",
                "V20240823150000_SetNormalizedAssetRiskScore", "V20250110174800_DropUniqueNameIndexForAssets",
                "V20250709110000_CleanUpAssetLatitudeLongitude"), assetMigrations);

        assertTrue(get(injector, new TypeLiteral<Set<Periodical>>() {}).stream().anyMatch(AssetHistoryCleanupPeriodical.class::isInstance));
        final Service handler = get(injector, new TypeLiteral<Set<Service>>() {}).stream()
                .filter(AssetEventRiskScoreHandler.class::isInstance).findFirst().orElseThrow();
        // The handler is already RUNNING, so server start has started it.
        assertEquals(Service.State.RUNNING, handler.state());

        // These key sets are compared exactly, so any added or removed function, asset type or
        // backend fails the test.
        assertEquals(Set.of("set_associated_assets", "machine_asset_lookup", "user_asset_lookup", "machine_asset_update",
                "add_asset_categories", "remove_asset_categories"), get(injector, new TypeLiteral<Map<String, Function<?>>>() {}).keySet());
        assertEquals(Set.of("machine", "user", "group"), get(injector, new TypeLiteral<Map<String, Asset.Factory>>() {}).keySet());
        final Map<String, AssetSourceBackend.Factory<? extends AssetSourceBackend>> sources =
                get(injector, new TypeLiteral<Map<String, AssetSourceBackend.Factory<? extends AssetSourceBackend>>>() {});
        assertEquals(Set.of("ldap", "active-directory", "ms365"), sources.keySet());
        // Calling a factory's create returns a backend instance of the expected class.
        assertInstanceOf(MS365AssetSourceBackend.class, sources.get("ms365").create());
        assertEquals(Set.of("ldap_user_asset", "ldap_machine_asset", "ad_user_asset", "ad_machine_asset", "ms365_user_asset", "ms365_machine_asset"),
                get(injector, new TypeLiteral<Map<String, AssetImportBackend.Factory<? extends AssetImportBackend>>>() {}).keySet());
        final Map<String, ScannerService.Factory<? extends ScannerService>> scanners =
                get(injector, new TypeLiteral<Map<String, ScannerService.Factory<? extends ScannerService>>>() {});
        assertInstanceOf(DefenderScannerService.class, scanners.get("ms_defender").create());
        assertEquals(Set.of("nessus", "ms_defender"), scanners.keySet());
        // containsAll is used because the job factory map also holds job types from outside this
        // feature.
        assertTrue(get(injector, new TypeLiteral<Map<String, Job.Factory<? extends Job>>>() {}).keySet()
                .containsAll(Set.of("vulnerability-scanner-sync-v1", "asset-source-sync-v1")));
        // Exactly one scanner upload entity is registered.
        assertEquals(Set.of(new ScannerUploadEntity("nessus", "000000000000000000000001")), get(injector, new TypeLiteral<Set<ScannerUploadEntity>>() {}));

        final ObjectMapper mapper = injector.getInstance(ObjectMapper.class);
        // The "type" property selects the subtype, so a user type reads as UserAsset.Details.
        final AssetDetails details = mapper.readValue("{\"type\":\"user\",\"usernames\":[\"jdoe\"]}", AssetDetails.class);
        assertEquals(List.of("jdoe"), ((UserAsset.Details) details).usernames());
        assertEquals("group", mapper.readValue("{\"type\":\"group\"}", AssetDetails.class).type());
        // The active-directory config writes back only its type property, matching the input JSON.
        assertEquals("{\"type\":\"active-directory\"}", mapper.writeValueAsString(mapper.readValue("{\"type\":\"active-directory\"}", AssetSourceBackendConfig.class)));
        // The check here is only that reading the ms_defender config does not throw.
        mapper.readValue("{\"type\":\"ms_defender\"}", ScannerConfig.class);
        assertEquals("asset-source-sync-v1", mapper.readValue("{\"type\":\"asset-source-sync-v1\"}", JobDefinitionConfig.class).type());
        assertTrue(get(injector, new TypeLiteral<Set<NamedType>>() {}).stream()
                .anyMatch(type -> type.getType() == NessusCheckpoint.class && "nessus_checkpoint".equals(type.getName())));
    }

    @Test
    void refusesANegativeHistoryCapAtStart() throws Exception {
        // Temporary settings file, removed when the JVM exits.
        final File settings = File.createTempFile("negative", ".conf");
        settings.deleteOnExit();
        Files.writeString(settings.toPath(), "assets_history_max_revisions = -1\n");
        assertThrows(ValidationException.class, () -> HostServer.start(settings));
    }
}
