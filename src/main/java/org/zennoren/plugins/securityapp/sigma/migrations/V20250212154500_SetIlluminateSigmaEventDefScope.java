package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;

/**
 * Gives each scoped Sigma rule's event definition the rule's scope.
 */
public class V20250212154500_SetIlluminateSigmaEventDefScope extends Migration {
    private final MongoCollection<Document> rules;
    private final MongoCollection<Document> eventDefinitions;

    @Inject
    public V20250212154500_SetIlluminateSigmaEventDefScope(MongoConnection mongoConnection) {
        this.rules = mongoConnection.getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME);
        this.eventDefinitions = mongoConnection.getMongoDatabase().getCollection("event_definitions");
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-02-12T15:45:00Z");
    }

    @Override
    public void upgrade() {
        for (Document rule : rules.find(Filters.and(Filters.type("event_definition_id", "string"), Filters.type("_scope", "string")))) {
            if (ObjectId.isValid(rule.getString("event_definition_id"))) {
                eventDefinitions.updateOne(Filters.eq("_id", new ObjectId(rule.getString("event_definition_id"))), Updates.set("_scope", rule.getString("_scope")));
            }
        }
    }
}
