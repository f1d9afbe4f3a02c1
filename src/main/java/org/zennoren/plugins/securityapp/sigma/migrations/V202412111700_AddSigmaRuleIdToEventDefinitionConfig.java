/*
 * Copies each linked Sigma rule's own database id into the config of its event definition, using
 * the shared rule-to-event-definition loop.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;

/**
 * Puts each Sigma rule's id into its event definition's config.
 */
public class V202412111700_AddSigmaRuleIdToEventDefinitionConfig extends Migration {
    private final MongoConnection mongoConnection;

    @Inject
    public V202412111700_AddSigmaRuleIdToEventDefinitionConfig(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-12-11T17:00:00Z");
    }

    @Override
    public void upgrade() {
        // The dotted path sets only the nested field, so the other config fields stay. getObjectId
        // expects an ObjectId _id, and toHexString gives its 24-character form.
        SigmaEventDefinitionUpdates.apply(mongoConnection, new Document(),
                rule -> Updates.set("config.sigma_rule_id", rule.getObjectId("_id").toHexString()));
    }
}
