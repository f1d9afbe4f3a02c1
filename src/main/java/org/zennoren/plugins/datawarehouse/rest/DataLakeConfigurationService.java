package org.zennoren.plugins.datawarehouse.rest;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReturnDocument;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.zennoren.plugins.datawarehouse.DataLakeArchivingConfigUpdateEvent;
import org.zennoren.plugins.datawarehouse.DataLakeConfigDeleteEvent;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.streams.StreamService;
import org.graylog2.streams.events.StreamDeletedEvent;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;
import static com.mongodb.client.model.Updates.setOnInsert;
import static com.mongodb.client.model.Updates.unset;
import static org.zennoren.plugins.datawarehouse.rest.DataLakeArchivingConfiguration.FIELD_ENABLED;
import static org.zennoren.plugins.datawarehouse.rest.DataLakeArchivingConfiguration.FIELD_LAST_KNOWN_STREAM_TITLE;
import static org.zennoren.plugins.datawarehouse.rest.DataLakeArchivingConfiguration.FIELD_RETENTION_TIME;
import static org.zennoren.plugins.datawarehouse.rest.DataLakeArchivingConfiguration.FIELD_STREAM_ID;

/**
 * Keeps one Data Lake archiving configuration per stream in MongoDB. A configuration is created
 * the first time a stream is enabled, disabled or given a retention time; every change is
 * announced on the cluster event bus. A deleted stream loses its configuration.
 */
@Singleton
public class DataLakeConfigurationService {
    public static final String COLLECTION_NAME = "data_warehouse_archive_config";

    private final MongoCollection<DataLakeArchivingConfiguration> collection;
    private final StreamService streamService;
    private final ClusterEventBus clusterEventBus;

    @Inject
    public DataLakeConfigurationService(MongoCollections mongoCollections,
                                        StreamService streamService,
                                        ClusterEventBus clusterEventBus,
                                        EventBus serverEventBus) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, DataLakeArchivingConfiguration.class);
        this.streamService = streamService;
        this.clusterEventBus = clusterEventBus;
        // One configuration per stream; the upserts below filter on the stream id.
        this.collection.createIndex(Indexes.ascending(FIELD_STREAM_ID), new IndexOptions().unique(true));
        serverEventBus.register(this);
    }

    public Optional<DataLakeArchivingConfiguration> getByStreamId(String streamId) {
        return Optional.ofNullable(collection.find(eq(FIELD_STREAM_ID, streamId)).first());
    }

    /**
     * The configurations of those streams that have one; streams without one are left out.
     */
    public List<DataLakeArchivingConfiguration> getByStreamIds(Collection<String> streamIds) {
        if (streamIds == null || streamIds.isEmpty()) {
            return List.of();
        }
        try (Stream<DataLakeArchivingConfiguration> stream = MongoUtils.stream(collection.find(in(FIELD_STREAM_ID, Set.copyOf(streamIds))))) {
            return stream.toList();
        }
    }

    public List<DataLakeArchivingConfiguration> getAll() {
        try (Stream<DataLakeArchivingConfiguration> stream = MongoUtils.stream(collection.find())) {
            return stream.toList();
        }
    }

    public Set<DataLakeArchivingConfiguration> getEnabledConfigurations() {
        try (Stream<DataLakeArchivingConfiguration> stream = MongoUtils.stream(collection.find(eq(FIELD_ENABLED, true)))) {
            return stream.collect(Collectors.toUnmodifiableSet());
        }
    }

    /**
     * Sets the enabled flag of every requested stream that the predicate permits, creating the
     * configuration where it is missing. Streams that are not permitted stay unchanged.
     *
     * @return the configurations as they are after the change
     */
    public List<DataLakeArchivingConfiguration> enable(Predicate<String> streamPermitted, DataLakeConfigEnableRequest request) {
        final Set<String> streamIds = request.streamIds().stream()
                .filter(streamPermitted)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (streamIds.isEmpty()) {
            return List.of();
        }
        final Map<String, String> titles = streamService.loadStreamTitles(streamIds);
        final List<DataLakeArchivingConfiguration> updated = new ArrayList<>();
        for (String streamId : streamIds) {
            updated.add(upsert(streamId, titles.get(streamId), set(FIELD_ENABLED, request.enabled())));
        }
        clusterEventBus.post(new DataLakeArchivingConfigUpdateEvent(streamIds));
        return updated;
    }

    /**
     * Gives the stream its own retention time, or with null returns it to the global one. A
     * stream without a configuration gets one that is not enabled.
     */
    public DataLakeArchivingConfiguration setArchiveRetentionTime(String streamId, @Nullable Duration retentionTime) {
        final String title = streamService.loadStreamTitles(Set.of(streamId)).get(streamId);
        final DataLakeArchivingConfiguration updated = upsert(streamId, title, retentionTime == null
                ? combine(unset(FIELD_RETENTION_TIME), setOnInsert(FIELD_ENABLED, false))
                : combine(set(FIELD_RETENTION_TIME, retentionTime), setOnInsert(FIELD_ENABLED, false)));
        clusterEventBus.post(new DataLakeArchivingConfigUpdateEvent(Set.of(streamId)));
        return updated;
    }

    /**
     * Deletes the stream's configuration, if it has one.
     */
    public Optional<DataLakeArchivingConfiguration> deleteByStreamId(String streamId) {
        final Optional<DataLakeArchivingConfiguration> deleted = Optional.ofNullable(collection.findOneAndDelete(eq(FIELD_STREAM_ID, streamId)));
        deleted.ifPresent(config -> clusterEventBus.post(new DataLakeConfigDeleteEvent(config.streamId(), config.id())));
        return deleted;
    }

    @Subscribe
    public void handleStreamDeleted(StreamDeletedEvent event) {
        deleteByStreamId(event.streamId());
    }

    private DataLakeArchivingConfiguration upsert(String streamId, @Nullable String streamTitle, Bson change) {
        // The stream's current title is kept when the stream still exists; a new configuration
        // takes the stream id from the filter.
        final Bson update = streamTitle == null ? change : combine(change, set(FIELD_LAST_KNOWN_STREAM_TITLE, streamTitle));
        return collection.findOneAndUpdate(eq(FIELD_STREAM_ID, streamId), update,
                new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
    }
}
