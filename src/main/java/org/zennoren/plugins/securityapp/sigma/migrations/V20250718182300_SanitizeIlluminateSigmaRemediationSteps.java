/*
 * Runs the stored remediation-steps text of Sigma rules through the HTML sanitizer converter and
 * writes the converted text back, one update per rule, on the raw document collection.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;

/**
 * Removes unsafe HTML from the remediation steps of the scoped Sigma rules.
 */
public class V20250718182300_SanitizeIlluminateSigmaRemediationSteps extends Migration {
    /**
     * The raw document collection is opened once in the constructor; upgrade both reads and writes
     * it.
     */
    private final MongoCollection<Document> rules;
    /**
     * One converter instance serves every rule of the run.
     */
    private final HTMLSanitizerConverter sanitizer = new HTMLSanitizerConverter();

    @Inject
    public V20250718182300_SanitizeIlluminateSigmaRemediationSteps(MongoConnection mongoConnection) {
        this.rules = mongoConnection.getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-07-18T18:23:00Z");
    }

    @Override
    public void upgrade() {
        // Both fields must be strings, so rules with no scope, or with missing or non-text
        // remediation steps, are not read. The converted text is written even when it equals the
        // old.
        for (Document rule : rules.find(Filters.and(Filters.type("_scope", "string"), Filters.type("remediation_steps", "string")))) {
            // Matching on the _id value exactly as read, whatever its BSON type, targets the
            // document just read.
            rules.updateOne(Filters.eq("_id", rule.get("_id")),
                    Updates.set("remediation_steps", sanitizer.convert(rule.getString("remediation_steps"))));
        }
    }
}
