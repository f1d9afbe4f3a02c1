package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.function.Function;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;

import static org.graylog2.database.utils.MongoUtils.idEq;

/**
 * The loop the Sigma migrations share: for each rule matching the filter whose event definition id
 * is a valid id, applies the rule's update to that event definition.
 */
final class SigmaEventDefinitionUpdates {
    private SigmaEventDefinitionUpdates() {
    }

    static void apply(MongoConnection mongoConnection, Bson ruleFilter, Function<Document, Bson> update) {
        final MongoCollection<Document> rules = mongoConnection.getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME);
        final MongoCollection<Document> eventDefinitions = mongoConnection.getMongoDatabase().getCollection(DBEventDefinitionService.COLLECTION_NAME);
        for (Document rule : rules.find(Filters.and(Filters.type("event_definition_id", "string"), ruleFilter))) {
            if (ObjectId.isValid(rule.getString("event_definition_id"))) {
                eventDefinitions.updateOne(idEq(rule.getString("event_definition_id")), update.apply(rule));
            }
        }
    }
}
