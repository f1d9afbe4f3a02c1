/*
 * Updates the title and description of the stored scheduler job definitions for retrieval,
 * deletion and optimize to the texts in their current built-in instances. Each definition is
 * matched by its id in the scheduler's job definition collection and gets its own single-document
 * update. Other stored fields are left as they are.
 */
package org.zennoren.plugins.datawarehouse.migration;

import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.datawarehouse.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataLakeRetrievalJob;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.JobDefinitionDto;

/**
 * Gives the stored built-in data lake job definitions the titles and descriptions of the current
 * definitions. Definitions that are not stored yet are left alone; they are stored with the
 * current texts on first use.
 */
public class V20250213172943_MigrateJobDefinitionTitlesAndDescriptions extends Migration {
    /**
     * Each entry is updated on its own, so the order of the list does not matter.
     */
    private static final List<JobDefinitionDto> BUILT_IN_DEFINITIONS = List.of(
            DataLakeRetrievalJob.DEFINITION_INSTANCE,
            DataLakeDeletionJob.DEFINITION_INSTANCE,
            DataLakeOptimizeJob.DEFINITION_INSTANCE);

    private final MongoCollection<JobDefinitionDto> jobDefinitions;

    @Inject
    public V20250213172943_MigrateJobDefinitionTitlesAndDescriptions(MongoCollections mongoCollections) {
        // Opens the scheduler's job definition collection, typed so that stored documents map to
        // JobDefinitionDto.
        this.jobDefinitions = mongoCollections.collection(DBJobDefinitionService.COLLECTION_NAME, JobDefinitionDto.class);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-02-13T17:29:43Z");
    }

    @Override
    public void upgrade() {
        // updateOne is called without upsert, so an id with no stored document changes nothing.
        // Only the two fields are set, and running the migration again writes the same texts.
        BUILT_IN_DEFINITIONS.forEach(definition -> jobDefinitions.updateOne(
                MongoUtils.idEq(definition.id()),
                Updates.combine(
                        Updates.set("title", definition.title()),
                        Updates.set("description", definition.description()))));
    }
}
