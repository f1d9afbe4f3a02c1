/*
 * Copies the _scope field from Sigma rules to their event definitions through the shared loop.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;

/**
 * Gives each scoped Sigma rule's event definition the rule's scope.
 */
public class V20250212154500_SetIlluminateSigmaEventDefScope extends Migration {
    private final MongoConnection mongoConnection;

    @Inject
    public V20250212154500_SetIlluminateSigmaEventDefScope(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-02-12T15:45:00Z");
    }

    @Override
    public void upgrade() {
        // Only rules whose _scope is a string are read, so event definitions of rules without a
        // scope keep whatever _scope they already have.
        SigmaEventDefinitionUpdates.apply(mongoConnection, Filters.type("_scope", "string"),
                rule -> Updates.set("_scope", rule.getString("_scope")));
    }
}
