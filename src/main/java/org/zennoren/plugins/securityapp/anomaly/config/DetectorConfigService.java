/*
 * Stores anomaly detector configurations in a MongoDB collection and moves each one through its
 * lifecycle: saved by unique name, marked created with its OpenSearch detector id, given status
 * changes, enabled or disabled, linked to an event definition and procedure, and deleted.
 * Creation, deletion and mutability checks go through the scoped entity utilities, while status
 * and field changes go straight to the collection as partial updates. Most partial updates pass
 * through updateFields, which reports whether any document actually changed. The status updaters
 * use that report to decide between re-reading the stored document and returning the caller's own
 * object.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.anomaly.DetectorMappingService;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.entities.EntityScopeService;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.database.utils.ScopedEntityMongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;

public class DetectorConfigService {
    public static final String COLLECTION_NAME = "opensearch_anomaly_detectors";
    private final MongoCollection<DetectorConfig> collection;
    private final MongoUtils<DetectorConfig> mongoUtils;
    private final ScopedEntityMongoUtils<DetectorConfig> scopedEntityMongoUtils;

    /**
     * Building the service also makes sure the collection has a unique index on the detector name,
     * so a second document with the same name is rejected by the database as well as by the check
     * in saveDetector.
     */
    @Inject
    public DetectorConfigService(MongoCollections mongoCollections, EntityScopeService entityScopeService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, DetectorConfig.class);
        this.mongoUtils = mongoCollections.utils(this.collection);
        this.scopedEntityMongoUtils = mongoCollections.scopedEntityUtils(this.collection, entityScopeService);


        collection.createIndex(SortOrder.ASCENDING.toBsonSort("name"), new IndexOptions().unique(true));
    }

    /**
     * Requires a non-null id and returns the result of the scoped delete.
     */
    public boolean delete(DetectorConfig config) {
        assertConfigIdNotNull(config);
        return this.scopedEntityMongoUtils.deleteById(config.id());
    }

    /**
     * Sets only the OpenSearch detector id by document id and leaves every other field as stored.
     */
    public void updateOpenSearchId(DetectorConfig config, String detectorId) {
        assertConfigIdNotNull(config);
        Map<String, Object> updates = new HashMap<>();
        updates.put("opensearch_detector_id", detectorId);
        this.updateFields(MongoUtils.idEq(Objects.requireNonNull(config.id())), updates);
    }

    /**
     * Matches the document by name, not by id, and always writes status, queue place, enabled flag
     * and error message.
     */
    public DetectorConfig updateCurrentStatus(DetectorConfig detectorConfig, String currentStatus, String errorMsg) {
        Bson query = Filters.eq(DetectorDefinition.FIELD_ID, detectorConfig.name());
        Map<String, Object> updates = new HashMap<>();
        updates.put("current_status", currentStatus);
        updates.put("queue_place", detectorConfig.queuePlace());
        updates.put("enabled", detectorConfig.enabled());
        updates.put("error_message", errorMsg);
        // A disabled detector also loses its created flag, its OpenSearch id and its
        // last-retrieved time. The two unsets go in a separate update that runs before the set
        // update and is not counted in its result.
        if (!detectorConfig.enabled()) {
            updates.put("was_created", false);
            Bson unsets = Updates.combine(Updates.unset("opensearch_detector_id"),
                    Updates.unset("last_anomaly_results_retrieved"));
            collection.updateOne(query, unsets);
        }
        // When nothing changed, for example because every written value already matched, the
        // caller's object comes back unchanged instead of being re-read.
        if (this.updateFields(query, updates)) {
            return getConfigurationById(detectorConfig.id())
                    .orElseThrow(() -> new IllegalStateException("Error getting Updated value from the database"));
        } else {
            return detectorConfig;
        }
    }

    /**
     * Marks the detector as created in OpenSearch by name: stores the OpenSearch id, sets status
     * CREATED and copies the enabled flag.
     */
    public DetectorConfig updateCreatedStatus(DetectorConfig detectorConfig, String openSearchDetectorId) {
        Bson query = Filters.eq(DetectorDefinition.FIELD_ID, detectorConfig.name());
        Map<String, Object> updates = new HashMap<>();
        updates.put("was_created", true);
        updates.put("current_status", "CREATED");
        updates.put("opensearch_detector_id", openSearchDetectorId);
        updates.put("enabled", detectorConfig.enabled());
        if (this.updateFields(query, updates)) {
            return getConfigurationById(detectorConfig.id())
                    .orElseThrow(() -> new IllegalStateException("Error getting Updated value from the database"));
        } else {
            return detectorConfig;
        }

    }


    /**
     * Counts detectors whose current status is exactly INIT.
     */
    public long getInitializingDetectorCount() {
        Bson query = Filters.eq("current_status", "INIT");
        return collection.countDocuments(query);
    }

    /**
     * Combines one set operation per map entry into a single update and applies it to every match.
     * Returns true only when at least one document really changed, so writing the values already
     * stored gives false.
     */
    private boolean updateFields(Bson query, Map<String, Object> fieldValues) {
        Bson updates = new Document();
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            updates = Updates.combine(updates, Updates.set(entry.getKey(), entry.getValue()));
        }
        return collection.updateMany(query, updates).getModifiedCount() != 0;
    }


    public Optional<DetectorConfig> getConfigurationById(String id) {
        return mongoUtils.getById(id);
    }

    /**
     * Empty both when no document has this id and when the stored entity is not mutable.
     */
    public Optional<DetectorConfig> getMutableConfigurationById(String id) {
        return mongoUtils.getById(id)
                .filter(this.scopedEntityMongoUtils::isMutable);
    }

    /**
     * With the unique name index there is at most one match, and first() gives null when there is
     * none.
     */
    public Optional<DetectorConfig> getConfigurationByName(String name) {
        Bson query = Filters.eq(DetectorDefinition.FIELD_ID, name);
        return Optional.ofNullable(collection.find(query).first());
    }

    public List<DetectorConfig> enabledDetectors() {
        Bson query = Filters.eq("enabled", true);
        return MongoUtils.stream(collection.find(query)).toList();
    }

    public List<DetectorConfig> enabledAndRunningDetectors() {
        Bson query = Filters.and(
                Filters.eq("enabled", true),
                Filters.eq("current_status", "RUNNING"));
        return MongoUtils.stream(collection.find(query)).toList();
    }

    public List<DetectorConfig> getConfigurations() {
        return MongoUtils.stream(collection.find()).toList();
    }

    /**
     * The stream holds an open database cursor, so callers must close it, for example with
     * try-with-resources.
     */
    @MustBeClosed
    public Stream<DetectorConfig> streamByQuery(Bson query) {
        return MongoUtils.stream(collection.find(query));
    }

    public DetectorConfig saveDetectorConfiguration(DetectorDefinition definition) {
        DetectorConfig config = DetectorMappingService.mapDetectorToConfig(definition);
        return saveDetector(config);
    }


    /**
     * Throws IllegalStateException when a detector with the same name already exists. Otherwise it
     * creates the entity and returns a copy of the config carrying the new id.
     */
    public DetectorConfig saveDetector(DetectorConfig config) {
        getConfigurationByName(config.name()).ifPresent(current -> {
            throw new IllegalStateException("Detector Configuration Already Exists. " + config.name());
        });
        String id = this.scopedEntityMongoUtils.create(config);
        return config.toBuilder().id(id).build();
    }

    /**
     * The Joda time is turned into a java.util.Date so it is stored as a BSON date.
     */
    public void updateDetectorLastRetrieved(String detectorId, DateTime lastDateTime) {
        this.updateFields(MongoUtils.idEq(detectorId),
                Map.of("last_anomaly_results_retrieved", lastDateTime.toDate()));
    }

    /**
     * Leaves the event definition disabled, with its id field set to null rather than removed.
     */
    public void clearEventDefinition(String detectorId) {
        Bson updates = Updates.combine(
                Updates.set(DetectorDefinition.FIELD_EVENT_DEFINITION_ENABLED, false),
                Updates.set(DetectorDefinition.FIELD_EVENT_DEFINITION_ID, null)
        );
        this.updateFields(MongoUtils.idEq(detectorId), Map.of(DetectorDefinition.FIELD_EVENT_DEFINITION_ENABLED, false));
        collection.updateOne(MongoUtils.idEq(detectorId), updates);
    }

    /**
     * A non-null id must be a valid ObjectId hex string, or the ObjectId constructor throws
     * IllegalArgumentException. A null id is stored as null.
     */
    public void setAndEnableEventDefinitionId(String detectorId, String eventDefinitionId, boolean enabled) {
        ObjectId eventDefinitionObjId = eventDefinitionId != null ? new ObjectId(eventDefinitionId) : null;
        Bson updates = Updates.combine(
                Updates.set(DetectorDefinition.FIELD_EVENT_DEFINITION_ID, eventDefinitionObjId),
                Updates.set(DetectorDefinition.FIELD_EVENT_DEFINITION_ENABLED, enabled)
        );
        collection.updateOne(MongoUtils.idEq(detectorId), updates);
    }

    public void setEventDefinitionEnabled(String detectorId, boolean eventDefinitionEnabled) {
        collection.updateOne(MongoUtils.idEq(detectorId),
                Updates.set(DetectorDefinition.FIELD_EVENT_DEFINITION_ENABLED, eventDefinitionEnabled));
    }

    /**
     * Requires an id and passes the config through ensureMutability before writing. Only
     * definition fields are replaced, so status, enabled flag, OpenSearch id and event definition
     * fields stay as stored.
     */
    public DetectorConfig updateDetectorDefinition(DetectorConfig config) {
        assertConfigIdNotNull(config);
        this.scopedEntityMongoUtils.ensureMutability(config);

        // Feature fields are converted to BSON documents first, because the update stores them as
        // a plain list value.
        List<Bson> featureFields = DetectorMappingService.toBson(config.featureFields());

        Map<String, Object> updates = new HashMap<>();
        // The name can be changed here, and it is still bound by the unique name index.
        updates.put(DetectorDefinition.FIELD_ID, config.name());
        updates.put(DetectorDefinition.FIELD_TITLE, config.title());
        updates.put(DetectorDefinition.FIELD_DESCRIPTION, config.description());
        updates.put(DetectorDefinition.FIELD_REMEDIATION_STEPS, config.remediationSteps());
        updates.put(DetectorDefinition.FIELD_TIME_FIELD, config.timeField());
        updates.put(DetectorDefinition.FIELD_INDICES, config.indices());
        updates.put(DetectorDefinition.FIELD_FEATURE_FIELDS, featureFields);
        updates.put(DetectorDefinition.FIELD_CATEGORY_FIELD, config.categoryField());
        updates.put(DetectorDefinition.FIELD_DETECTOR_INTERVAL_MINUTES, config.detectorIntervalMinutes());
        updates.put(DetectorDefinition.FIELD_WINDOW_DELAY_MINUTES, config.windowDelayMinutes());
        updates.put(DetectorDefinition.FIELD_SHINGLE_SIZE, config.shingleSize());
        updates.put(DetectorDefinition.FIELD_EVENT_PROCEDURE_ID, config.eventProcedureId());

        // The config is re-read whether or not anything changed, and a missing document throws
        // IllegalStateException.
        this.updateFields(MongoUtils.idEq(config.id()), updates);
        return getConfigurationById(config.id())
                .orElseThrow(() -> new IllegalStateException("Detector not found for ID: " + config.name()));
    }

    public void ensureMutability(DetectorConfig config) {
        this.scopedEntityMongoUtils.ensureMutability(config);
    }

    public void forceDelete(String id) {
        this.scopedEntityMongoUtils.forceDelete(id);
    }

    private static void assertConfigIdNotNull(DetectorConfig config) {
        Objects.requireNonNull(config.id(), "Detector Configuration ID must not be null");
    }

    /**
     * Removes the procedure reference from every detector that holds this procedure id.
     */
    public void removeEventProcedureFromAll(String procedureId) {
        collection.updateMany(
                Filters.eq(DetectorDefinition.FIELD_EVENT_PROCEDURE_ID, procedureId),
                Updates.unset(DetectorDefinition.FIELD_EVENT_PROCEDURE_ID));
    }
}
