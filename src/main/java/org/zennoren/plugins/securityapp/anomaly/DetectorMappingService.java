/*
 * Converts anomaly detector settings between several forms: the stored DetectorConfig, the
 * DetectorDefinition, the AnomalyDetector model, content pack entities and MongoDB Bson documents.
 * On export, mapDetectorConfigToEntityV1 first calls mapToAdContentPackEntity, which wraps each
 * value in a ValueReference and swaps the event procedure ID for its descriptor ID. It then
 * serializes the result into an EntityV1 with version constraints. On import,
 * mapEntityToDetectorConfig reads that JSON back and resolves the descriptor to the ID of the
 * installed procedure. The injected services are only needed on these content pack paths; the
 * other mappings depend only on their arguments.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.plugins.contentpacks.VersionConstraintService;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorDefinition;
import org.zennoren.plugins.securityapp.anomaly.config.FeatureField;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdContentPackEntity;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdContentPackFacade;
import org.zennoren.plugins.securityapp.anomaly.contentpack.AdFeatureFieldEntity;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorPeriod;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.exceptions.ContentPackException;
import org.graylog2.contentpacks.exceptions.MissingNativeEntityException;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.shared.utilities.StringUtils;

public class DetectorMappingService {

    /**
     * Unit label passed with every interval and delay to DetectorPeriod.of, so all period values
     * in this class are read as minutes.
     */
    public static final String MINUTES_UNIT = "Minutes";
    /**
     * Status given to configs built by mapDetectorToConfig from a definition.
     */
    public static final String DEFAULT_STATUS = "NOT CREATED";
    /**
     * Both injected fields are used only by the content pack conversions.
     */
    private final VersionConstraintService versionConstraintService;
    private final ObjectMapper objectMapper;

    @Inject
    public DetectorMappingService(VersionConstraintService versionConstraintService, ObjectMapper objectMapper) {
        this.versionConstraintService = versionConstraintService;
        this.objectMapper = objectMapper;
    }

    /**
     * The three requireNonNull checks throw NullPointerException with their message before any
     * mapping starts. Scalar fields go through ValueReference.of, except remediationSteps and the
     * procedure reference, which use ofNullable and so may be absent. The lists keep their element
     * order.
     */
    public AdContentPackEntity mapToAdContentPackEntity(DetectorConfig detectorConfig, EntityDescriptorIds descriptorIds) {
        Objects.requireNonNull(detectorConfig.indices(), "Index list must must not be null");
        Objects.requireNonNull(detectorConfig.categoryField(), "Categorical Fields list must not be null");
        Objects.requireNonNull(detectorConfig.featureFields(), "Feature Fields list must not be null");

        List<ValueReference> indices = detectorConfig.indices().stream()
                .map(ValueReference::of)
                .collect(Collectors.toList());
        List<ValueReference> categoricalFields = detectorConfig.categoryField().stream()
                .map(ValueReference::of)
                .collect(Collectors.toList());
        List<AdFeatureFieldEntity> featureFields = detectorConfig.featureFields()
                .stream()
                .map(AdFeatureFieldEntity::of)
                .collect(Collectors.toList());

        // When a procedure is set, the pack stores its content pack descriptor ID rather than its
        // database ID. That descriptor must be among the exported descriptors, or
        // ContentPackException names the missing ID. A null procedure ID exports as a null
        // reference.
        String procedureDescriptorId = detectorConfig.eventProcedureId() == null ? null
                : descriptorIds.get(EntityDescriptor.create(detectorConfig.eventProcedureId(), ModelTypes.EVENT_PROCEDURE_V1))
                .orElseThrow(() -> new ContentPackException(StringUtils.f("Unable to find event procedure with ID %s to export", detectorConfig.eventProcedureId())));

        return AdContentPackEntity.Builder.builder()
                .name(ValueReference.of(detectorConfig.name()))
                .title(ValueReference.of(detectorConfig.title()))
                .description(ValueReference.of(detectorConfig.description()))
                .remediationSteps(ValueReference.ofNullable(detectorConfig.remediationSteps()))
                .timeField(ValueReference.of(detectorConfig.timeField()))
                .indices(indices)
                .categoricalFields(categoricalFields)
                .featureFields(featureFields)
                .detectorIntervalMinutes(ValueReference.of(detectorConfig.detectorIntervalMinutes()))
                .windowDelayMinutes(ValueReference.of(detectorConfig.windowDelayMinutes()))
                .shingleSize(ValueReference.of(detectorConfig.shingleSize()))
                .scope(ValueReference.of(detectorConfig.scope()))
                .eventProcedureId(ValueReference.ofNullable(procedureDescriptorId))
                .build();
    }

    public EntityV1 mapDetectorConfigToEntityV1(DetectorConfig config, EntityDescriptorIds descriptorIds) {
        // Order matters: the ValueReference entity is built first, then wrapped with ID, type and
        // constraints.
        AdContentPackEntity entity = mapToAdContentPackEntity(config, descriptorIds);
        return mapAdContentPackEntityToEntityV1(config, descriptorIds, entity);
    }

    private EntityV1 mapAdContentPackEntityToEntityV1(DetectorConfig config, EntityDescriptorIds entityDescriptorIds, AdContentPackEntity entity) {
        Objects.requireNonNull(config, "DetectorConfig must not be null");
        // The ID is required because the entity's model ID is looked up from it. getOrThrow fails
        // when this config is not among the exported descriptors.
        Objects.requireNonNull(config.id(), "Cannot convert DetectorConfig to EntityV1 null with DetectorConfig ID");

        // Turns the builder-made entity into a JSON tree through Jackson, which is what EntityV1
        // stores as data.
        final JsonNode data = objectMapper.convertValue(entity, JsonNode.class);

        // Constraints are looked up from the concrete config class.
        final Set<Constraint> constraints = versionConstraintService.findVersionConstraints(config.getClass());
        final ModelType type = AdContentPackFacade.TYPE_V1;
        return EntityV1.builder()
                .id(ModelId.of(entityDescriptorIds.getOrThrow(config.id(), type)))
                .type(type)
                .data(data)
                .constraints(ImmutableSet.copyOf(constraints))
                .build();
    }

    public DetectorConfig mapEntityToDetectorConfig(EntityV1 entity, Map<EntityDescriptor, Object> nativeEntities) {
        // The inverse of mapToAdContentPackEntity: the JSON is read back into AdContentPackEntity.
        // The integer fields are resolved with an empty parameter map, so no parameter values are
        // supplied. The imported config is always disabled and marked as not created, whatever the
        // pack held. No currentStatus is set here, unlike mapDetectorToConfig.
        final AdContentPackEntity adEntity = objectMapper.convertValue(entity.data(), AdContentPackEntity.class);

        final List<String> indices = adEntity.indices().stream()
                .map(ValueReference::asString)
                .collect(Collectors.toList());
        final List<String> categoricalFields = adEntity.categoricalFields().stream()
                .map(ValueReference::asString)
                .collect(Collectors.toList());
        final List<FeatureField> featureFields = mapFeatureFields(adEntity.featureFields());

        return DetectorConfig.builder()
                .name(adEntity.name().asString())
                .title(adEntity.title().asString())
                .timeField(adEntity.timeField().asString())
                .description(adEntity.description().asString())
                .remediationSteps(adEntity.remediationSteps() != null ? adEntity.remediationSteps().asString() : null)
                .indices(indices)
                .categoryField(categoricalFields)
                .featureFields(featureFields)
                .detectorIntervalMinutes(adEntity.detectorIntervalMinutes().asInteger(new HashMap<>()))
                .windowDelayMinutes(adEntity.windowDelayMinutes().asInteger(new HashMap<>()))
                .shingleSize(adEntity.shingleSize().asInteger(new HashMap<>()))
                .wasCreated(false)
                .enabled(false)
                .scope(adEntity.scope().asString())
                .eventProcedureId(getEventProcedureId(adEntity.eventProcedureId(), nativeEntities))
                .build();
    }

    /**
     * Returns null when the pack had no procedure reference. Otherwise it finds the procedure
     * installed from that descriptor and returns its real ID. If the procedure is absent from
     * nativeEntities, it throws MissingNativeEntityException, so the procedure has to be installed
     * before the detector. The cast expects an EventProcedure under that key.
     */
    private String getEventProcedureId(ValueReference descriptorIdRef, Map<EntityDescriptor, Object> nativeEntities) {
        String procedureId = null;
        if (descriptorIdRef != null) {
            final ModelId procedureDescriptorId = ModelId.of(descriptorIdRef.asString());
            final EntityDescriptor procedureDescriptor = EntityDescriptor.create(procedureDescriptorId, ModelTypes.EVENT_PROCEDURE_V1);
            final EventProcedure procedure = (EventProcedure) nativeEntities.getOrDefault(procedureDescriptor, null);
            if (procedure == null) {
                throw new MissingNativeEntityException(procedureDescriptor);
            }
            procedureId = procedure.id();
        }
        return procedureId;
    }

    private List<FeatureField> mapFeatureFields(List<AdFeatureFieldEntity> entities) {
        return entities.stream().map(DetectorMappingService::toFeatureField).collect(Collectors.toList());
    }

    public final AnomalyDetector mapConfigToDetector(DetectorConfig config) {
        // Throws IllegalArgumentException naming the detector when the time field, indices,
        // feature fields or category field is null.
        if (hasMissingDetectorDefinition(config)) {
            String error = String.format(Locale.ENGLISH,
                    "Detector '%s' does not have all the detector definition fields",
                    config.name());
            throw new IllegalArgumentException(error);
        }

        Objects.requireNonNull(config.featureFields(), "Feature Fields list must not be null");

        // The description is a fixed text, not the config's. Title, remediation steps, scope and
        // event procedure are not carried into the AnomalyDetector.
        final List<AnomalyDetector.Feature> features = mapFeatureFieldsToDetectorFeatures(config.featureFields());
        return AnomalyDetector.builder()
                .name(config.name())
                .description("Created via Graylog Security. Check in Graylog for a full detector description.")
                .timeField(config.timeField())
                .indices(config.indices())
                .featureAttributes(features)
                .detectionInterval(DetectorPeriod.of(config.detectorIntervalMinutes(), MINUTES_UNIT))
                .windowDelay(DetectorPeriod.of(config.windowDelayMinutes(), MINUTES_UNIT))
                .shingleSize(config.shingleSize())
                .categoryField(config.categoryField())
                .build();
    }

    private List<AnomalyDetector.Feature> mapFeatureFieldsToDetectorFeatures(List<FeatureField> featureFields) {
        return featureFields.stream()
                .map(DetectorMappingService::mapDefinitionFeatureFieldToDetectorFeature)
                .collect(Collectors.toList());
    }

    /**
     * Like mapConfigToDetector but keeps the definition's own description and does no null checks;
     * a null featureFields list throws NullPointerException from the stream call.
     */
    public final AnomalyDetector mapDefinitionToDetector(DetectorDefinition definition) {
        final List<AnomalyDetector.Feature> features = mapFeatureFieldsToDetectorFeatures(definition.featureFields());
        final DetectorPeriod interval = DetectorPeriod.of(definition.detectorIntervalMinutes(), MINUTES_UNIT);
        final DetectorPeriod delay = DetectorPeriod.of(definition.windowDelayMinutes(), MINUTES_UNIT);
        return AnomalyDetector.builder()
                .name(definition.name())
                .description(definition.description())
                .timeField(definition.timeField())
                .indices(definition.indices())
                .featureAttributes(features)
                .detectionInterval(interval)
                .windowDelay(delay)
                .shingleSize(definition.shingleSize())
                .categoryField(definition.categoryField())
                .build();
    }

    /**
     * The new config starts disabled, not created and with status DEFAULT_STATUS. No ID or scope
     * is set.
     */
    public static DetectorConfig mapDetectorToConfig(DetectorDefinition definition) {
        return DetectorConfig.builder()
                .name(definition.name())
                .title(definition.title())
                .description(definition.description())
                .remediationSteps(definition.remediationSteps())
                .timeField(definition.timeField())
                .indices(definition.indices())
                .featureFields(definition.featureFields())
                .categoryField(definition.categoryField())
                .detectorIntervalMinutes(definition.detectorIntervalMinutes())
                .windowDelayMinutes(definition.windowDelayMinutes())
                .shingleSize(definition.shingleSize())
                .enabled(false)
                .currentStatus(DEFAULT_STATUS)
                .wasCreated(false)
                .eventProcedureId(definition.eventProcedureId())
                .build();
    }

    private static AnomalyDetector.Feature mapDefinitionFeatureFieldToDetectorFeature(FeatureField field) {
        // The aggregation name joins field and operation, e.g. field "bytes" with operation "sum"
        // gives "bytes_sum". Two features on the same field and operation therefore share one
        // aggregation name. Every mapped feature is enabled.
        final String aggName = String.format(Locale.ENGLISH, "%s_%s", field.fieldName(), field.operation());
        final AnomalyDetector.Aggregation aggregation = AnomalyDetector.Aggregation.builder()
                .name(aggName)
                .method(field.operation())
                .field(field.fieldName())
                .build();
        return AnomalyDetector.Feature.builder()
                .featureName(field.featureName())
                .enabled(true)
                .aggregation(aggregation)
                .build();
    }

    public static DetectorDefinition mapConfigToDefinition(DetectorConfig savedConfig) {
        // Copies the definition fields of a saved config; enabled, status, wasCreated and scope
        // are not part of the definition and are dropped.
        return DetectorDefinition.builder()
                .name(savedConfig.name())
                .title(savedConfig.title())
                .description(savedConfig.description())
                .remediationSteps(savedConfig.remediationSteps())
                .timeField(savedConfig.timeField())
                .indices(savedConfig.indices())
                .categoryField(savedConfig.categoryField())
                .featureFields(savedConfig.featureFields())
                .detectorIntervalMinutes(savedConfig.detectorIntervalMinutes())
                .windowDelayMinutes(savedConfig.windowDelayMinutes())
                .shingleSize(savedConfig.shingleSize())
                .eventProcedureId(savedConfig.eventProcedureId())
                .build();
    }

    public static List<Bson> toBson(List<FeatureField> fields) {
        // A null list yields an empty immutable list; otherwise there is one Bson per field, in
        // the same order.
        if (fields == null) {
            return List.of();
        }
        return fields.stream()
                .map(DetectorMappingService::toBson)
                .collect(Collectors.toList());
    }

    public static Bson toBson(FeatureField featureField) {
        // Keys are snake_case names. The HashMap fixes no key order in the resulting Document, and
        // a null value is stored as a null entry.
        final var map = new HashMap<String, String>();
        map.put("feature_name", featureField.featureName());
        map.put("field_name", featureField.fieldName());
        map.put("operation", featureField.operation());
        return new Document(map);
    }

    // a private static method to map AdFeatureFieldEntity to FeatureField
    private static FeatureField toFeatureField(AdFeatureFieldEntity adEntity) {
        // Each ValueReference is read as a string; a missing reference throws NullPointerException
        // here.
        return FeatureField.Builder.builder()
                .featureName(adEntity.featureName().asString())
                .fieldName(adEntity.fieldName().asString())
                .operation(adEntity.operation().asString())
                .build();
    }

    private static boolean hasMissingDetectorDefinition(DetectorConfig config) {
        // Only these four fields are checked; name, intervals and shingle size are not.
        return config.timeField() == null ||
                config.indices() == null ||
                config.featureFields() == null ||
                config.categoryField() == null;
    }
}
