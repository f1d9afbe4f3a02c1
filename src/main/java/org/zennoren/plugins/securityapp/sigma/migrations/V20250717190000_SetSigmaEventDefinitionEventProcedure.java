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
 * Gives each Sigma rule's event definition the rule's event procedure.
 */
public class V20250717190000_SetSigmaEventDefinitionEventProcedure extends Migration {
    private final MongoCollection<Document> rules;
    private final MongoCollection<Document> eventDefinitions;

    @Inject
    public V20250717190000_SetSigmaEventDefinitionEventProcedure(MongoConnection mongoConnection) {
        this.rules = mongoConnection.getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME);
        this.eventDefinitions = mongoConnection.getMongoDatabase().getCollection("event_definitions");
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-07-17T19:00:00Z");
    }

    @Override
    public void upgrade() {
        for (Document rule : rules.find(Filters.type("event_definition_id", "string"))) {
            if (ObjectId.isValid(rule.getString("event_definition_id"))) {
                eventDefinitions.updateOne(Filters.eq("_id", new ObjectId(rule.getString("event_definition_id"))), Updates.set("event_procedure_id", rule.getString("event_procedure_id")));
            }
        }
    }
}
