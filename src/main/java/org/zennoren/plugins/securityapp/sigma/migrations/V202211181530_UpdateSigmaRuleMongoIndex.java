/*
 * Builds one index on the stored Sigma rules through the injected database connection; the whole
 * work is the single createIndex call in upgrade.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;

/**
 * Makes the Sigma id unique among the stored rules that have one.
 */
public class V202211181530_UpdateSigmaRuleMongoIndex extends Migration {
    private final MongoConnection mongoConnection;

    @Inject
    public V202211181530_UpdateSigmaRuleMongoIndex(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-11-18T15:30:00Z");
    }

    @Override
    public void upgrade() {
        // Sparse leaves rules with no parsed_rule.id out of the index, so any number of them can
        // coexist. Unique makes the index build fail if two rules already share a Sigma id, and it
        // refuses later inserts or replacements that would duplicate one.
        mongoConnection.getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME)
                .createIndex(Indexes.ascending(DBSigmaRuleService.FIELD_RULE_ID), new IndexOptions().unique(true).sparse(true));
    }
}
