/*
 * Connects stored anomaly detector configurations to the Graylog content pack system. A stored
 * detector is exported as a versioned entity, and installing an entity maps it back to a config
 * and saves it; installed detectors can also be loaded, deleted, listed and resolved into
 * dependency graphs. Conversion in both directions goes through the mapping service, and lookups
 * by id go through the config service. Each dependency graph holds at most one edge, from the
 * detector to the event procedure it references.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.ImmutableGraph;
import com.google.common.graph.MutableGraph;

import jakarta.inject.Inject;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.anomaly.DetectorMappingService;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchAnomalyDetectorService;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.EntityPermissions;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.database.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdContentPackFacade implements EntityFacade<DetectorConfig> {

    /**
     * Type and version set on every excerpt and on each newly created native entity;
     * loadNativeEntity instead copies the type from the descriptor it is given.
     */
    public static final ModelType TYPE_V1 = ModelType.of("anomaly_detector", "1");
    private static final Logger LOG = LoggerFactory.getLogger(AdContentPackFacade.class);
    private final DetectorConfigService configService;
    private final OpenSearchAnomalyDetectorService openSearchAnomalyDetectorService;
    private final DetectorMappingService detectorMappingService;
    private final ObjectMapper objectMapper;

    @Inject
    public AdContentPackFacade(DetectorConfigService configService, OpenSearchAnomalyDetectorService openSearchAnomalyDetectorService, DetectorMappingService detectorMappingService, ObjectMapper objectMapper) {
        this.configService = configService;
        this.openSearchAnomalyDetectorService = openSearchAnomalyDetectorService;
        this.detectorMappingService = detectorMappingService;
        this.objectMapper = objectMapper;
    }

    @Override
    public Optional<Entity> exportEntity(EntityDescriptor entityDescriptor, EntityDescriptorIds entityDescriptorIds) {
        // Empty when no stored config has this id, so a stale descriptor exports nothing instead
        // of failing; the descriptor ids go to the mapper together with the found config.
        final String id = entityDescriptor.id().id();
        return configService.getConfigurationById(id)
                .map(def -> detectorMappingService.mapDetectorConfigToEntityV1(def, entityDescriptorIds));
    }

    @Override
    public NativeEntity<DetectorConfig> createNativeEntity(Entity entity, Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities, String username) {
        // Only version 1 entities are accepted; anything else throws IllegalArgumentException
        // before the mapper or the store is touched.
        if (entity instanceof EntityV1) {
            final DetectorConfig dirtyConfig = detectorMappingService.mapEntityToDetectorConfig((EntityV1) entity, nativeEntities);
            // The saved config, not the mapped one, supplies the id and title of the native
            // entity, so the result carries whatever id the store returns.
            final DetectorConfig cleanConfig = configService.saveDetector(dirtyConfig);

            return NativeEntity.create(entity.id(), cleanConfig.id(), TYPE_V1, cleanConfig.title(), false, cleanConfig);
        } else {
            final String error = String.format(Locale.ENGLISH, "Invalid entity version.  Expected '%s' but found '%s'", EntityV1.class, entity);
            throw new IllegalArgumentException(error);
        }
    }

    @Override
    public Optional<NativeEntity<DetectorConfig>> loadNativeEntity(NativeEntityDescriptor nativeEntityDescriptor) {
        final Optional<DetectorConfig> optDef = configService.getConfigurationById(nativeEntityDescriptor.id().id());
        final String definitionId = nativeEntityDescriptor.id().id();
        final String title = nativeEntityDescriptor.title();
        final ModelId entityId = nativeEntityDescriptor.contentPackEntityId();

        // A missing config is logged and returned as empty rather than thrown, which leaves the
        // caller holding a pack entity that points at nothing.
        if (optDef.isPresent()) {
            NativeEntity<DetectorConfig> entity = NativeEntity.create(entityId, definitionId, nativeEntityDescriptor.type(), title, optDef.get());
            return Optional.of(entity);
        } else {
            LOG.error("Invalid Anomaly Detector State. Content Pack Entity '{}' has a reference to non-existent Anomaly Detector Definition '{}({})'", entityId, title, definitionId);
            return Optional.empty();
        }
    }

    @Override
    public void delete(DetectorConfig nativeEntity) {
        // Removal goes through the OpenSearch detector service, not the config service that
        // created and reads the config.
        openSearchAnomalyDetectorService.deleteImmutableDetector(nativeEntity);
    }

    @Override
    public EntityExcerpt createExcerpt(DetectorConfig nativeEntity) {
        // The config's own id becomes the model id, which matches the id that exportEntity and
        // resolveNativeEntity later look up with getConfigurationById.
        return EntityExcerpt.builder()
                .id(ModelId.of(nativeEntity.id()))
                .title(nativeEntity.title())
                .type(TYPE_V1)
                .build();
    }

    @Override
    public Set<EntityExcerpt> listEntityExcerpts() {
        // Collected into a set, so excerpts that are equal under EntityExcerpt equality appear
        // once.
        return configService.getConfigurations().stream()
                .map(this::createExcerpt)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean usesScopedEntities() {
        return true;
    }

    @Override
    public Graph<EntityDescriptor> resolveNativeEntity(EntityDescriptor entityDescriptor) {
        final MutableGraph<EntityDescriptor> mutableGraph = GraphBuilder.directed().build();

        // The node is added before the lookup, so the graph holds at least this detector even when
        // the lookup fails.
        mutableGraph.addNode(entityDescriptor);

        final ModelId modelId = entityDescriptor.id();
        try {
            // An absent config is turned into NotFoundException so the catch below logs it; a
            // single-node graph is still returned.
            final DetectorConfig detector = configService.getConfigurationById(modelId.id()).orElseThrow(NotFoundException::new);
            // Null and empty procedure ids both mean no dependency; for example, an id of "" adds
            // no edge.
            if(detector.eventProcedureId() != null && !detector.eventProcedureId().isEmpty()) {
                mutableGraph.putEdge(entityDescriptor, EntityDescriptor.create(ModelId.of(detector.eventProcedureId()), ModelTypes.EVENT_PROCEDURE_V1));
            }
        } catch (NotFoundException e) {
            LOG.error("Couldn't find anomaly detector {}", entityDescriptor, e);
        }

        return ImmutableGraph.copyOf(mutableGraph);
    }

    @Override
    public Graph<Entity> resolveForInstallation(Entity entity, Map<String, ValueReference> parameters, Map<EntityDescriptor, Entity> entities) {
        if (entity instanceof EntityV1 entityV1) {
            return resolveForInstallationV1(entityV1, parameters, entities);
        } else {
            throw new IllegalArgumentException("Unsupported entity version: " + entity.getClass());
        }
    }

    private Graph<Entity> resolveForInstallationV1(EntityV1 entity, Map<String, ValueReference> parameters, Map<EntityDescriptor, Entity> entities) {
        final MutableGraph<Entity> graph = GraphBuilder.directed().build();

        graph.addNode(entity);

        // The event procedure id is a ValueReference, so it is resolved against the install
        // parameters before the matching descriptor is built.
        final AdContentPackEntity detectorEntity = objectMapper.convertValue(entity.data(), AdContentPackEntity.class);
        if (detectorEntity.eventProcedureId() != null) {
            final ModelId procedureDescriptorId = ModelId.of(detectorEntity.eventProcedureId().asString(parameters));
            final EntityDescriptor procedureDescriptor = EntityDescriptor.create(procedureDescriptorId, ModelTypes.EVENT_PROCEDURE_V1);
            final Entity procedureEntity = entities.get(procedureDescriptor);
            // The edge is drawn only when the procedure is among the entities being installed;
            // otherwise the detector stays a lone node.
            if (procedureEntity != null) {
                graph.putEdge(entity, procedureEntity);
            }
        }
        return ImmutableGraph.copyOf(graph);
    }

    @Override
    public Optional<EntityPermissions> getCreatePermissions(Entity entity) {
        // Every entity needs the same edit permission, whatever its content.
        return EntityPermissions.of("anomaly_configuration:edit");
    }

}
