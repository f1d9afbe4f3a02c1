// Host stand-in: the content pack installer, keeping packs and installations in MongoDB.
package org.graylog2.contentpacks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.contentpacks.exceptions.ContentPackException;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackUninstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.zennoren.security.GrantDTO;

/**
 * Pack revisions are kept in "content_packs" (their JSON as text), installations in "content_packs_installations";
 * each entity is installed and removed by the facade bound for its type (PluginModule.addEntityFacade).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ContentPackService {
    private final com.mongodb.client.MongoCollection<Document> packs;
    private final MongoCollection<ContentPackInstallation> installations;
    private final Map<ModelType, EntityFacade> facades;
    private final ObjectMapper objectMapper;

    @Inject
    public ContentPackService(MongoCollections mongoCollections, Map<ModelType, EntityFacade> facades, ObjectMapper objectMapper) {
        this.packs = mongoCollections.nonEntityCollection("content_packs", Document.class);
        this.installations = mongoCollections.collection("content_packs_installations", ContentPackInstallation.class);
        this.facades = facades;
        this.objectMapper = objectMapper;
    }

    /** Stores the pack revision (replacing a stored one of the same id and revision). */
    public ContentPackV1 insert(ContentPackV1 contentPack) {
        final Document document = new Document("content_pack_id", contentPack.id().id())
                .append("rev", contentPack.revision())
                .append("content_pack", toJson(contentPack));
        packs.replaceOne(Filters.and(Filters.eq("content_pack_id", contentPack.id().id()), Filters.eq("rev", contentPack.revision())),
                document, new ReplaceOptions().upsert(true));
        return contentPack;
    }

    public void deleteAllRevisions(ModelId contentPackId) {
        packs.deleteMany(Filters.eq("content_pack_id", contentPackId.id()));
    }

    public List<ContentPackInstallation> findInstallations(ModelId contentPackId) {
        return installations.find(Filters.eq("content_pack_id", contentPackId.id())).into(new ArrayList<>());
    }

    /**
     * Installs each entity of the pack, in the pack's order, through its type's facade and stores the
     * installation. An entity type without a facade, or a facade failing, removes the entities installed so far
     * and throws ContentPackException (the failure as its cause).
     */
    public ContentPackInstallation installContentPack(ContentPackV1 contentPack, Map<String, ValueReference> parameters,
                                                      String comment, String username) {
        final Map<EntityDescriptor, Object> nativeEntities = new LinkedHashMap<>();
        final List<NativeEntity> installed = new ArrayList<>();
        try {
            // Entities are installed in the order the pack's set gives them. Unlike the host's
            // installer, this stub does not order them by the graph from resolveForInstallation
            // and checks no constraints. So when an entity's dependency comes later in that order,
            // nativeEntities has no entry for the dependency yet.
            for (Entity entity : contentPack.entities()) {
                final NativeEntity nativeEntity = facade(entity.type()).createNativeEntity(entity, parameters, nativeEntities, username);
                installed.add(nativeEntity);
                nativeEntities.put(EntityDescriptor.create(entity.id(), entity.type()), nativeEntity.entity());
            }
        } catch (Exception e) {
            installed.forEach(nativeEntity -> facade(nativeEntity.descriptor().type()).delete(nativeEntity.entity()));
            throw new ContentPackException("Failed to install content pack <" + contentPack.id().id() + "/" + contentPack.revision()
                    + ">: " + e.getMessage(), e);
        }
        final Set<NativeEntityDescriptor> descriptors = new LinkedHashSet<>();
        installed.forEach(nativeEntity -> descriptors.add(nativeEntity.descriptor()));
        final ContentPackInstallation installation = new ContentPackInstallation(new ObjectId().toHexString(), contentPack.id(),
                contentPack.revision(), descriptors, comment, ZonedDateTime.now(ZoneOffset.UTC), username);
        installations.insertOne(installation);
        return installation;
    }

    /**
     * Deletes each native entity of the installation that still exists (through its facade, with its grants read
     * first) and the installation record.
     */
    public ContentPackUninstallation uninstallContentPack(ContentPackInstallation installation) {
        final Set<NativeEntityDescriptor> removed = new LinkedHashSet<>();
        final Map<ModelId, Object> entityObjects = new HashMap<>();
        final Map<ModelId, List<GrantDTO>> entityGrants = new HashMap<>();
        for (NativeEntityDescriptor descriptor : installation.entities()) {
            final EntityFacade facade = facade(descriptor.type());
            final Optional<NativeEntity> nativeEntity = facade.loadNativeEntity(descriptor);
            if (nativeEntity.isPresent()) {
                final Object entity = nativeEntity.get().entity();
                entityGrants.put(descriptor.contentPackEntityId(), facade.resolveGrants(entity));
                facade.delete(entity);
                entityObjects.put(descriptor.contentPackEntityId(), entity);
                removed.add(descriptor);
            }
        }
        installations.deleteOne(MongoUtils.idEq(installation.id()));
        return new ContentPackUninstallation(removed, entityObjects, entityGrants);
    }

    private EntityFacade facade(ModelType type) {
        final EntityFacade facade = facades.get(type);
        if (facade == null) {
            throw new ContentPackException("No facade for entity type <" + type.name() + "/" + type.version() + ">");
        }
        return facade;
    }

    private String toJson(ContentPackV1 contentPack) {
        try {
            return objectMapper.writeValueAsString(contentPack);
        } catch (JsonProcessingException e) {
            throw new ContentPackException("Cannot write content pack <" + contentPack.id().id() + ">: " + e.getMessage(), e);
        }
    }
}
