/*
 * Rewrites the title of each event definition linked from a Sigma rule, through the shared loop
 * that reads rules and updates event definitions by id.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.sigma.SigmaEventDefinitionDtoFactory;

/**
 * Titles each Sigma rule's event definition "Sigma: " and the rule's title.
 */
public class V202310231515_UpdateSigmaEventDefinitionTitle extends Migration {
    private final MongoConnection mongoConnection;

    @Inject
    public V202310231515_UpdateSigmaEventDefinitionTitle(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-10-23T15:15:00Z");
    }

    @Override
    public void upgrade() {
        // The empty filter leaves only the shared loop's own conditions: a string
        // event_definition_id that is a valid ObjectId. A rule with no title gets the prefix
        // followed by "null", from Java string concatenation.
        SigmaEventDefinitionUpdates.apply(mongoConnection, new Document(),
                rule -> Updates.set("title", SigmaEventDefinitionDtoFactory.SIGMA_TITLE_PREFIX + rule.getString("title")));
    }
}
