// Host stand-in: the saved views (searches and dashboards) of the "views" collection.
package org.zennoren.plugins.views.search.views;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;

public class ViewService {
    private final MongoCollection<ViewDTO> views;

    @Inject
    public ViewService(MongoCollections mongoCollections) {
        this.views = mongoCollections.collection(ViewSummaryService.COLLECTION_NAME, ViewDTO.class);
    }

    public Optional<ViewDTO> get(String id) {
        return id != null && ObjectId.isValid(id) ? Optional.ofNullable(views.find(Filters.eq("_id", new ObjectId(id))).first()) : Optional.empty();
    }
}
