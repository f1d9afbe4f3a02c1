/*
 * Stores category texts in asset_categories, found by text and saved by insert or replacement.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;

import static com.mongodb.client.model.Filters.eq;
import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.database.utils.MongoUtils.insertedIdAsString;

/**
 * The known asset categories.
 */
public class DBCategoryService {
    public static final String COLLECTION_NAME = "asset_categories";

    private final MongoCollection<Category> collection;

    @Inject
    public DBCategoryService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Category.class);
    }

    public Optional<Category> getByValue(String category) {
        // Returns the first match, or empty when no category has that text.
        return Optional.ofNullable(collection.find(eq("category", category)).first());
    }

    public Category save(Category category) {
        // With an id, the stored category is replaced and the argument returned. replaceOne
        // without upsert writes nothing for an unknown id.
        if (category.id() != null) {
            collection.replaceOne(idEq(category.id()), category);
            return category;
        }
        final InsertOneResult result = collection.insertOne(category);
        // Rebuilds the result from the generated id and the category text.
        return Category.builder().id(insertedIdAsString(result)).category(category.category()).build();
    }
}
