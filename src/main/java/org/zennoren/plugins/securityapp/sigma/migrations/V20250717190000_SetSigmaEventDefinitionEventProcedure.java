/*
 * Copies each linked Sigma rule's event procedure id onto its event definition through the shared
 * loop.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;

/**
 * Gives each Sigma rule's event definition the rule's event procedure.
 */
public class V20250717190000_SetSigmaEventDefinitionEventProcedure extends Migration {
    private final MongoConnection mongoConnection;

    @Inject
    public V20250717190000_SetSigmaEventDefinitionEventProcedure(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-07-17T19:00:00Z");
    }

    @Override
    public void upgrade() {
        // There is no filter beyond the shared loop's own. For a rule with no event_procedure_id,
        // getString gives null, and that null is written over any value the event definition held.
        SigmaEventDefinitionUpdates.apply(mongoConnection, new Document(),
                rule -> Updates.set("event_procedure_id", rule.getString("event_procedure_id")));
    }
}
