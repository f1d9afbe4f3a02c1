package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import org.zennoren.scheduler.JobTriggerStatus;
import org.joda.time.DateTime;

/**
 * Progress of a Data Lake job.
 *
 * @param id               the ID
 * @param jobType          the {@link JobType}
 * @param action           the operation that the job is/was performing
 * @param archive          the archives
 * @param startedAt        the start time
 * @param nextTime         the time of the next expected update
 * @param status           the state of the trigger
 * @param isCancelable     whether the job can be canceled
 * @param isAckable        whether the job can be acknowledged
 * @param percentDone      the percentage done
 * @param timestampFrom    the lower bound of the operation's time range
 * @param timestampTo      the upper bound of the operation's time range
 * @param streamIds        the job's streams
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DataLakeJobProgress(
        @JsonProperty(ID) String id,
        @JsonProperty(JOB_TYPE) JobType jobType,
        @JsonProperty(ACTION) String action,
        @JsonProperty(ARCHIVE) List<String> archive,
        @JsonProperty(TIMESTAMP_FROM) Instant timestampFrom,
        @JsonProperty(TIMESTAMP_TO) Instant timestampTo,
        @JsonProperty(STATUS) JobTriggerStatus status,
        @JsonProperty(PERCENT_DONE) int percentDone,
        @JsonProperty(STARTED_AT) DateTime startedAt,
        @JsonProperty(NEXT_TIME) DateTime nextTime,
        @JsonProperty(IS_CANCELABLE) boolean isCancelable,
        @JsonProperty(IS_ACKABLE) boolean isAckable,
        @JsonProperty(STREAM_IDS) List<String> streamIds
) {
    /**
     * JSON field names of the record components. Changing one changes the serialized form. Unknown
     * fields on input are ignored by the record's annotation.
     */
    public static final String ID = "id";
    public static final String JOB_TYPE = "job_type";
    public static final String ACTION = "action";
    public static final String ARCHIVE = "archive";
    public static final String STATUS = "status";
    public static final String PERCENT_DONE = "percent_done";
    public static final String STARTED_AT = "started_at";
    public static final String NEXT_TIME = "next_time";
    public static final String IS_CANCELABLE = "is_cancelable";
    public static final String IS_ACKABLE = "is_ackable";
    public static final String TIMESTAMP_FROM = "timestamp_from";
    public static final String TIMESTAMP_TO = "timestamp_to";
    public static final String STREAM_IDS = "stream_ids";

    /**
     * Serialized as the lowercase names "restore", "delete" and "optimize", not as the enum
     * constant names.
     */
    public enum JobType {
        @JsonProperty("restore") RESTORE,
        @JsonProperty("delete") DELETE,
        @JsonProperty("optimize") OPTIMIZE
    }
}
