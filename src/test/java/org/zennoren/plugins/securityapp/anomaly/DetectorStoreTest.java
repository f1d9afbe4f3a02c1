/*
 * Checks DetectorConfigService's stored detector configurations and the detector content-pack
 * facade against the test server's MongoDB. definition builds one fixed detector definition, in
 * which only the name and event procedure id vary; setUp empties the detector collection, so the
 * counts in each test start from zero. The first test takes a configuration from its first save
 * through creation, status changes, event links, renaming and deletion, and includes a scoped
 * configuration that refuses updates. The second exports a stored detector together with its
 * event-procedure dependency and installs it back through the facade.
 */
package org.zennoren.plugins.securityapp.anomaly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.exceptions.ContentPackException;
import org.graylog2.contentpacks.exceptions.MissingNativeEntityException;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.securityapp.SecurityEventScope;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorDefinition;
import org.zennoren.plugins.securityapp.anomaly.config.FeatureField;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdContentPackFacade;

class DetectorStoreTest {
    private DetectorConfigService configs;

    static DetectorDefinition definition(String name, String procedureId) {
        // The title is "Title " plus the name, which is what listEntityExcerpts later returns
        // ("Title exfil").
        return DetectorDefinition.builder().name(name).title("Title " + name).description("Watches logins").timeField("timestamp")
                .indices(List.of("graylog_*")).categoryField(List.of("source"))
                .featureFields(List.of(FeatureField.Builder.builder().featureName("logins").fieldName("bytes").operation("sum").build()))
                .detectorIntervalMinutes(10).windowDelayMinutes(1).shingleSize(8).eventProcedureId(procedureId).build();
    }

    @BeforeEach
    void setUp() {
        configs = TestServer.injector().getInstance(DetectorConfigService.class);
        // Without this, configurations left by earlier tests would change the initializing,
        // enabled and total counts checked below.
        TestServer.collection(DetectorConfigService.COLLECTION_NAME).deleteMany(new Document());
    }

    @Test
    void storesDetectorConfigurations() {
        // A new configuration starts disabled with the status "NOT CREATED"; saving the name
        // "logins" again, here without a procedure id, is refused with IllegalStateException.
        final DetectorConfig saved = configs.saveDetectorConfiguration(definition("logins", "proc-1"));
        assertFalse(saved.enabled());
        assertEquals("NOT CREATED", saved.currentStatus());
        assertThrows(IllegalStateException.class, () -> configs.saveDetectorConfiguration(definition("logins", null)));

        // Recording the OpenSearch id "os-1" also marks the configuration as created.
        final DetectorConfig created = configs.updateCreatedStatus(saved.toBuilder().enabled(true).build(), "os-1");
        assertEquals("os-1", created.openSearchId());
        assertTrue(created.wasCreated());
        // "INIT" counts as initializing, and only after STATE_RUNNING does the configuration
        // appear among the enabled and running detectors.
        final DetectorConfig initializing = configs.updateCurrentStatus(created, "INIT", null);
        assertEquals(1, configs.getInitializingDetectorCount());
        assertEquals(1, configs.enabledDetectors().size());
        configs.updateCurrentStatus(initializing, DetectorConfig.STATE_RUNNING, null);
        assertEquals(1, configs.enabledAndRunningDetectors().size());
        configs.updateDetectorLastRetrieved(saved.id(), DateTime.now());
        // Disabling with the status "STOPPED" clears the OpenSearch id, the last-retrieved time
        // set just before and the created flag.
        final DetectorConfig disabled = configs.updateCurrentStatus(initializing.toBuilder().enabled(false).build(), "STOPPED", "stopped by hand");
        assertNull(disabled.openSearchId());
        assertNull(disabled.lastAnomalyResultsRetrieved());
        assertFalse(disabled.wasCreated());

        final String eventDefinition = new ObjectId().toHexString();
        // The event definition link is set and enabled, then disabled and cleared; removing
        // "proc-1" from all configurations then nulls this one's procedure id.
        configs.setAndEnableEventDefinitionId(saved.id(), eventDefinition, true);
        assertEquals(eventDefinition, configs.getConfigurationById(saved.id()).orElseThrow().eventDefinitionId());
        configs.setEventDefinitionEnabled(saved.id(), false);
        assertFalse(configs.getConfigurationById(saved.id()).orElseThrow().eventDefinitionEnabled());
        configs.clearEventDefinition(saved.id());
        assertNull(configs.getConfigurationById(saved.id()).orElseThrow().eventDefinitionId());
        configs.removeEventProcedureFromAll("proc-1");
        assertNull(configs.getConfigurationById(saved.id()).orElseThrow().eventProcedureId());

        final DetectorConfig changed = configs.updateDetectorDefinition(disabled.withDefinition(definition("logins", null)).toBuilder().title("Renamed").build());
        assertEquals("Renamed", changed.title());
        // A configuration given SecurityEventScope.NAME as its scope is not mutable: it cannot be
        // updated or deleted and is hidden from getMutableConfigurationById, so only forceDelete
        // removes it.
        final DetectorConfig immutable = configs.saveDetector(DetectorMappingService.mapDetectorToConfig(definition("system", null)).toBuilder()
                .scope(SecurityEventScope.NAME).build());
        assertThrows(IllegalArgumentException.class, () -> configs.updateDetectorDefinition(immutable));
        assertTrue(configs.getMutableConfigurationById(immutable.id()).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> configs.delete(immutable));
        configs.forceDelete(immutable.id());
        // delete returns true for the mutable configuration, leaving the collection empty.
        assertTrue(configs.delete(changed));
        assertEquals(0, configs.getConfigurations().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportsAndInstallsDetectorsAsContentPacks() throws Exception {
        // The facade is taken from the injected map of model type to raw EntityFacade, hence the
        // unchecked cast.
        final EntityFacade<DetectorConfig> facade = (EntityFacade<DetectorConfig>) TestServer.injector()
                .getInstance(Key.get(new TypeLiteral<Map<ModelType, EntityFacade>>() {})).get(AdContentPackFacade.TYPE_V1);
        final DetectorConfig stored = configs.saveDetectorConfiguration(definition("exfil", "proc-9"));
        final EntityDescriptor detector = EntityDescriptor.create(stored.id(), AdContentPackFacade.TYPE_V1);
        final EntityDescriptor procedure = EntityDescriptor.create("proc-9", ModelTypes.EVENT_PROCEDURE_V1);
        // Exporting fails while the ids hold only the detector, because its event procedure also
        // needs a content-pack id.
        assertThrows(ContentPackException.class, () -> facade.exportEntity(detector, EntityDescriptorIds.of(detector)));
        final EntityDescriptorIds ids = EntityDescriptorIds.of(detector, procedure);
        final EntityV1 entity = (EntityV1) facade.exportEntity(detector, ids).orElseThrow();
        // The exported event_procedure_id is the procedure's content-pack id, not the native
        // "proc-9".
        assertEquals(ids.get(procedure).orElseThrow(), entity.data().get("event_procedure_id").get("value").asText());
        // Exporting an id that matches no stored detector returns empty instead of failing.
        assertTrue(facade.exportEntity(EntityDescriptor.create(new ObjectId().toHexString(), AdContentPackFacade.TYPE_V1), ids).isEmpty());
        assertEquals(Set.of(detector, procedure), facade.resolveNativeEntity(detector).nodes());
        assertEquals(Optional.of(Set.of("anomaly_configuration:edit")), facade.getCreatePermissions(entity).map(p -> p.permissions()));

        final EntityDescriptor procedureDescriptor = EntityDescriptor.create(ModelId.of(ids.get(procedure).orElseThrow()), ModelTypes.EVENT_PROCEDURE_V1);
        // Installing without a native entity for the referenced procedure throws
        // MissingNativeEntityException.
        assertThrows(MissingNativeEntityException.class, () -> facade.createNativeEntity(entity, Map.of(), Map.of(), "admin"));
        configs.forceDelete(stored.id());
        // EventProcedure is used here as a lambda whose single method gives the id
        // "proc-installed", which the installed detector takes as its procedure id.
        final EventProcedure installedProcedure = () -> "proc-installed";
        final NativeEntity<DetectorConfig> installed = facade.createNativeEntity(entity, Map.of(), Map.of(procedureDescriptor, installedProcedure), "admin");
        // An installed detector starts disabled and not yet created, whatever the exported one
        // held.
        assertFalse(installed.entity().enabled());
        assertFalse(installed.entity().wasCreated());
        assertEquals("proc-installed", installed.entity().eventProcedureId());
        final EntityV1 procedureEntity = EntityV1.builder().id(procedureDescriptor.id()).type(ModelTypes.EVENT_PROCEDURE_V1).build();
        assertEquals(Set.of(entity, procedureEntity), facade.resolveForInstallation(entity, Map.of(), Map.of(procedureDescriptor, procedureEntity)).nodes());
        // An entity that is not an EntityV1 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> facade.createNativeEntity(new Entity() {
            @Override
            public ModelId id() {
                return ModelId.of("x");
            }

            @Override
            public ModelType type() {
                return AdContentPackFacade.TYPE_V1;
            }
        }, Map.of(), Map.of(), "admin"));

        assertTrue(facade.loadNativeEntity(installed.descriptor()).isPresent());
        // Excerpts are listed by detector title, so only the installed "Title exfil" appears.
        assertEquals(Set.of("Title exfil"), facade.listEntityExcerpts().stream().map(excerpt -> excerpt.title()).collect(Collectors.toSet()));
        assertInstanceOf(DetectorConfig.class, facade.loadNativeEntity(installed.descriptor()).orElseThrow().entity());
    }
}
