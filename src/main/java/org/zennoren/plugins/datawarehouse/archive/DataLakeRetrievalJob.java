package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.time.Instant;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the data of one data lake table that matches a filter back into the search cluster.
 * Reading the table comes with the Iceberg data path, which is not in this build, so a run ends
 * in ERROR.
 */
public class DataLakeRetrievalJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeRetrievalJob.class);
    public static final String TYPE_NAME = "data-warehouse-retrieval-v1";

    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("64a66741cb3275652764c831")
            .title("Data Lake Retrieval Job")
            .description("Built-in job definition for Data Lake retrievals.")
            .config(Config.create())
            .build();

    public interface Factory extends Job.Factory<DataLakeRetrievalJob> {
        @Override
        DataLakeRetrievalJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public DataLakeRetrievalJob(@Assisted JobDefinitionDto jobDefinition) {
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) {
        LOG.error("Data lake retrieval is not in this build - trigger <{}> ends in ERROR", ctx.trigger().id());
        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
    }

    @JsonTypeName(TYPE_NAME)
    public record Config(@JsonProperty("type") String type) implements JobDefinitionConfig {
        public static Config create() {
            return new Config(TYPE_NAME);
        }
    }

    /**
     * One retrieval: the table, the stream it belongs to (its title as the archive name) and the
     * filter of the data to bring back. The table is kept in its dotted string form.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Data(@JsonProperty("type") String type,
                       @JsonProperty("table") String table,
                       @JsonProperty("archive_name") String archiveName,
                       @JsonProperty("stream_id") String streamId,
                       @JsonProperty("filter") DataLakeFilter filter) implements JobTriggerData {

        public static Data create(TableIdentifier tableIdentifier, String archiveName, String streamId, DataLakeFilter filter) {
            return new Data(TYPE_NAME, tableIdentifier.toString(), archiveName, streamId, filter);
        }

        public TableIdentifier tableIdentifier() {
            return TableIdentifier.parse(table);
        }

        public Instant timestampFrom() {
            return filter.from();
        }

        public Instant timestampTo() {
            return filter.to();
        }
    }
}
