/*
 * Reads backend configs from the "archive_backends" collection and turns the file-system ones into
 * backends through FSBackend.Factory. Each call creates new backend objects; none are cached.
 */
package org.zennoren.plugins.archive.rest;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTO;

/**
 * The archive backends of the stored backend configs. Only file-system backends are served here:
 * a config of another type gives no backend.
 */
@Singleton
public class ArchiveBackends {
    public static final String COLLECTION_NAME = "archive_backends";

    private final MongoCollection<ArchiveBackendConfig> collection;
    private final MongoUtils<ArchiveBackendConfig> mongoUtils;
    private final FSBackend.Factory fsBackendFactory;

    @Inject
    public ArchiveBackends(MongoCollections mongoCollections, FSBackend.Factory fsBackendFactory) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ArchiveBackendConfig.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.fsBackendFactory = fsBackendFactory;
    }

    /**
     * A missing id and a config of another type both give an empty result, so a caller cannot tell
     * the two cases apart.
     */
    public Optional<ArchiveBackend> get(String backendId) {
        return mongoUtils.getById(backendId)
                .filter(config -> FSBackendSettingsDTO.TYPE_NAME.equals(config.settings().type()))
                .map(fsBackendFactory::create);
    }

    public List<ArchiveBackend> fsBackends() {
        // The type check runs inside the MongoDB query, on the nested type field under the
        // settings property, so configs of other types are never loaded.
        return collection.find(Filters.eq(ArchiveBackendConfig.FIELD_SETTINGS + ".type", FSBackendSettingsDTO.TYPE_NAME))
                .map(config -> (ArchiveBackend) fsBackendFactory.create(config))
                .into(new ArrayList<>());
    }
}
