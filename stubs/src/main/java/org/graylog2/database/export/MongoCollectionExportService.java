// Host stand-in: exports the chosen fields of a collection's documents that the subject may read.
package org.graylog2.database.export;

import com.mongodb.client.FindIterable;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;
import org.zennoren.plugins.views.search.searchtypes.Sort;

public class MongoCollectionExportService {
    private final MongoConnection mongoConnection;

    @Inject
    public MongoCollectionExportService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    /** Up to limit documents matching the filter in the sort order, readable by the subject ("<collection>:read:<id>"). */
    public List<Document> export(String collectionName, List<String> exportedFieldNames, int limit, Bson dbFilter,
                                 List<Sort> sorts, Subject subject) {
        final FindIterable<Document> found = mongoConnection.getMongoDatabase().getCollection(collectionName).find(dbFilter)
                .sort(Sorts.orderBy(sorts.stream().map(sort -> sort.order() == Sort.Order.DESC
                        ? Sorts.descending(sort.field()) : Sorts.ascending(sort.field())).toList()));
        final List<Document> documents = new ArrayList<>();
        for (Document document : found.projection(Projections.include(exportedFieldNames))) {
            if (documents.size() == limit) {
                break;
            }
            if (subject.isPermitted(collectionName + ":read:" + document.getObjectId("_id").toHexString())) {
                documents.add(document);
            }
        }
        return documents;
    }
}
