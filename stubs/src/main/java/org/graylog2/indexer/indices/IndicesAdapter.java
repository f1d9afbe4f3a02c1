// Host stand-in: index, template and mapping calls to the search cluster, kept in MongoDB.
package org.graylog2.indexer.indices;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.indexer.IndexNotFoundException;

/**
 * Each index is a MongoDB collection of its documents, registered with its mappings in "search_indices"; index
 * templates are kept in "search_index_templates". Both are stored as JSON text, as field names may hold dots.
 */
public class IndicesAdapter {
    private final MongoConnection mongoConnection;
    private final MongoCollection<Document> indices;
    private final MongoCollection<Document> templates;
    private final ObjectMapper objectMapper;

    @Inject
    public IndicesAdapter(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.mongoConnection = mongoConnection;
        this.indices = mongoConnection.getMongoDatabase().getCollection("search_indices");
        this.templates = mongoConnection.getMongoDatabase().getCollection("search_index_templates");
        this.objectMapper = objectMapper;
    }

    /**
     * Merges the mapping into that of every index the name matches ("*" matches any characters). The type name
     * is not kept: an index has one mapping. No matching index: IndexNotFoundException.
     */
    public void updateIndexMapping(String indexName, String mappingType, Map<String, Object> mapping) {
        final List<String> names = indexNames(indexName);
        if (names.isEmpty()) {
            throw new IndexNotFoundException("no such index [" + indexName + "]");
        }
        for (String name : names) {
            final Map<String, Object> merged = merge(getMapping(name), mapping);
            indices.updateOne(Filters.eq("_id", name), new Document("$set", new Document("mappings", toJson(merged))));
        }
    }

    /** The names of the indices the pattern matches ("*" matches any characters), sorted. */
    public List<String> indexNames(String pattern) {
        final Pattern regex = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
        final List<String> names = new ArrayList<>();
        indices.find().forEach(index -> {
            if (regex.matcher(index.getString("_id")).matches()) {
                names.add(index.getString("_id"));
            }
        });
        names.sort(null);
        return names;
    }

    public Map<String, Object> getMapping(String indexName) {
        final Document index = indices.find(Filters.eq("_id", indexName)).first();
        if (index == null) {
            throw new IndexNotFoundException("no such index [" + indexName + "]");
        }
        return fromJson(index.getString("mappings"));
    }

    /** Creates the index with the given mappings: its document collection and its registry entry. */
    public void create(String indexName, Map<String, Object> mappings) {
        if (indices.find(Filters.eq("_id", indexName)).first() != null) {
            throw new org.graylog2.indexer.ElasticsearchException("index [" + indexName + "] already exists");
        }
        mongoConnection.getMongoDatabase().createCollection(indexName);
        indices.insertOne(new Document("_id", indexName).append("mappings", toJson(mappings)));
    }

    /** Stores (or replaces) the named template for indices matching the pattern. */
    public void ensureIndexTemplate(String templateName, String indexPattern, Map<String, Object> template) {
        templates.replaceOne(Filters.eq("_id", templateName),
                new Document("_id", templateName).append("index_patterns", List.of(indexPattern)).append("template", toJson(template)),
                new ReplaceOptions().upsert(true));
    }

    /** The stored template by name; empty map when there is none. */
    public Map<String, Object> getIndexTemplate(String templateName) {
        final Document template = templates.find(Filters.eq("_id", templateName)).first();
        return template == null ? new LinkedHashMap<>() : fromJson(template.getString("template"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> target, Map<String, Object> source) {
        source.forEach((key, value) -> {
            if (value instanceof Map && target.get(key) instanceof Map) {
                target.put(key, merge((Map<String, Object>) target.get(key), (Map<String, Object>) value));
            } else {
                target.put(key, value);
            }
        });
        return target;
    }

    private String toJson(Map<String, Object> value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Map<String, Object> fromJson(String json) {
        try {
            return json == null ? new LinkedHashMap<>() : objectMapper.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {});
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
