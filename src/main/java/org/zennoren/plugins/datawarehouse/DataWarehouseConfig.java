/*
 * Holds the data warehouse plugin settings as an immutable record whose components are bound to
 * snake_case JSON keys, and those keys are declared as string constants below. Defaults for every
 * tunable live in the DEFAULT_ constants. The two short constructors fill all the other components
 * from those defaults. The JSON factory create substitutes defaults only for the boxed parameters
 * that arrive null. Sizes are stored as plain byte counts and intervals as Duration, while
 * activeBackend and retentionTime may be null.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.joschi.jadconfig.util.Size;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * The record components and the matching create parameters use the same key constants, so renaming
 * a constant changes the serialized name and the accepted input name together; note that
 * optimizeMaxConcurrentFileGroupRewrites is bound to the key
 * optimize_max_concurrent_file_rewrites, so the Java name and the JSON key differ.
 */
public record DataWarehouseConfig(
        @Nullable
        @JsonProperty(ACTIVE_BACKEND)
        String activeBackend,
        @JsonProperty(ICEBERG_COMMIT_INTERVAL)
        Duration icebergCommitInterval,
        @JsonProperty(ICEBERG_TARGET_FILE_SIZE)
        long icebergTargetFileSize,
        @JsonProperty(PARQUET_ROW_GROUP_SIZE)
        long parquetRowGroupSize,
        @JsonProperty(PARQUET_PAGE_SIZE)
        long parquetPageSize,
        @JsonProperty(JOURNAL_READER_BATCH_SIZE)
        long journalReaderBatchSize,
        @JsonProperty(OPTIMIZE_JOB_ENABLED)
        boolean optimizeJobEnabled,
        @JsonProperty(OPTIMIZE_JOB_INTERVAL)
        Duration optimizeJobInterval,
        @JsonProperty(OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES)
        Optional<Integer> optimizeMaxConcurrentFileGroupRewrites,
        @JsonProperty(PARALLEL_RETRIEVAL_ENABLED)
        boolean parallelRetrievalEnabled,
        @JsonProperty(RETRIEVAL_CONVERT_THREADS)
        long retrievalConvertThreads,
        @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE)
        long retrievalConvertBatchSize,
        @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS)
        long retrievalInflightRequests,
        @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE)
        long retrievalBulkBatchSize,
        @Nullable
        @JsonProperty(RETENTION_TIME)
        Duration retentionTime
) {

    /**
     * Size values are turned into plain byte counts once, here, so every size component holds
     * bytes rather than a Size object.
     */
    public static final long DEFAULT_ICEBERG_TARGET_SIZE = Size.megabytes(512).toBytes();
    public static final long DEFAULT_PARQUET_ROW_GROUP_SIZE = Size.megabytes(128).toBytes();
    public static final long DEFAULT_PARQUET_PAGE_SIZE = Size.kilobytes(8).toBytes();
    /**
     * Fallback counts and intervals used when neither a caller nor a JSON payload gives a value;
     * both short constructors and create read these.
     */
    public static final long DEFAULT_JOURNAL_READER_BATCH_SIZE = 500L;
    public static final Duration DEFAULT_ICEBERG_COMMIT_INTERVAL = Duration.ofMinutes(15L);
    public static final boolean DEFAULT_OPTIMIZE_JOB_ENABLED = true;
    public static final Duration DEFAULT_OPTIMIZE_JOB_INTERVAL = Duration.ofHours(1L);
    /**
     * An empty Optional rather than null, so the all-defaults constructors always hand a non-null
     * Optional to the component.
     */
    public static final Optional<Integer> DEFAULT_OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES = Optional.empty();
    public static final boolean DEFAULT_PARALLEL_RETRIEVAL_ENABLED = true;
    public static final long DEFAULT_RETRIEVAL_CONVERT_THREADS = -1L;
    public static final long DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE = 1L;
    public static final long DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS = 3L;
    public static final long DEFAULT_RETRIEVAL_BULK_BATCH_SIZE = 2500L;
    /**
     * Each key string is used both on a record component and on the matching create parameter,
     * which keeps serialization and deserialization in step.
     */
    public static final String ACTIVE_BACKEND = "active_backend";
    public static final String ICEBERG_COMMIT_INTERVAL = "iceberg_commit_interval";
    public static final String ICEBERG_TARGET_FILE_SIZE = "iceberg_target_file_size";
    public static final String PARQUET_ROW_GROUP_SIZE = "parquet_row_group_size";
    public static final String PARQUET_PAGE_SIZE = "parquet_page_size";
    public static final String JOURNAL_READER_BATCH_SIZE = "journal_reader_batch_size";
    public static final String OPTIMIZE_JOB_ENABLED = "optimize_job_enabled";
    public static final String OPTIMIZE_JOB_INTERVAL = "optimize_job_interval";
    public static final String OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES = "optimize_max_concurrent_file_rewrites";
    public static final String PARALLEL_RETRIEVAL_ENABLED = "parallel_retrieval_enabled";
    public static final String RETRIEVAL_CONVERT_THREADS = "retrieval_convert_threads";
    public static final String RETRIEVAL_CONVERT_BATCH_SIZE = "retrieval_convert_batch_size";
    public static final String RETRIEVAL_INFLIGHT_REQUESTS = "retrieval_inflight_requests";
    public static final String RETRIEVAL_BULK_BATCH_SIZE = "retrieval_bulk_batch_size";
    public static final String RETENTION_TIME = "retention_time";

    /**
     * Builds a config where only the backend is chosen: every other component takes its DEFAULT_
     * value, and retentionTime is left null.
     */
    public DataWarehouseConfig(@Nullable String activeBackend) {
        this(
                activeBackend,
                DEFAULT_ICEBERG_COMMIT_INTERVAL,
                DEFAULT_ICEBERG_TARGET_SIZE,
                DEFAULT_PARQUET_ROW_GROUP_SIZE,
                DEFAULT_PARQUET_PAGE_SIZE,
                DEFAULT_JOURNAL_READER_BATCH_SIZE,
                DEFAULT_OPTIMIZE_JOB_ENABLED,
                DEFAULT_OPTIMIZE_JOB_INTERVAL,
                DEFAULT_OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES,
                DEFAULT_PARALLEL_RETRIEVAL_ENABLED,
                DEFAULT_RETRIEVAL_CONVERT_THREADS,
                DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE,
                DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS,
                DEFAULT_RETRIEVAL_BULK_BATCH_SIZE,
                null
        );
    }

    /**
     * Like the single-argument constructor, but it lets the caller choose the Iceberg commit
     * interval and the retention time; all sizes, batch counts, optimize settings and retrieval
     * settings still come from the defaults.
     */
    public DataWarehouseConfig(@Nullable String activeBackend, Duration icebergCommitInterval, @Nullable Duration retentionTime) {
        this(
                activeBackend,
                icebergCommitInterval,
                DEFAULT_ICEBERG_TARGET_SIZE,
                DEFAULT_PARQUET_ROW_GROUP_SIZE,
                DEFAULT_PARQUET_PAGE_SIZE,
                DEFAULT_JOURNAL_READER_BATCH_SIZE,
                DEFAULT_OPTIMIZE_JOB_ENABLED,
                DEFAULT_OPTIMIZE_JOB_INTERVAL,
                DEFAULT_OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES,
                DEFAULT_PARALLEL_RETRIEVAL_ENABLED,
                DEFAULT_RETRIEVAL_CONVERT_THREADS,
                DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE,
                DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS,
                DEFAULT_RETRIEVAL_BULK_BATCH_SIZE,
                retentionTime
        );
    }

    /**
     * Jackson entry point for deserialization. The optimize and retrieval settings are boxed so
     * that an absent key can arrive as null and be replaced by its default. The size and journal
     * batch parameters are primitive long. icebergCommitInterval, the rewrite Optional and
     * retentionTime are passed through with no default substitution.
     */
    @JsonCreator
    public static DataWarehouseConfig create(
            @Nullable
            @JsonProperty(ACTIVE_BACKEND)
            String activeBackend,
            @JsonProperty(ICEBERG_COMMIT_INTERVAL)
            Duration icebergCommitInterval,
            @JsonProperty(ICEBERG_TARGET_FILE_SIZE)
            long icebergTargetFileSize,
            @JsonProperty(PARQUET_ROW_GROUP_SIZE)
            long parquetRowGroupSize,
            @JsonProperty(PARQUET_PAGE_SIZE)
            long parquetPageSize,
            @JsonProperty(JOURNAL_READER_BATCH_SIZE)
            long journalReaderBatchSize,
            @JsonProperty(OPTIMIZE_JOB_ENABLED)
            @Nullable
            Boolean optimizeJobEnabled,
            @JsonProperty(OPTIMIZE_JOB_INTERVAL)
            @Nullable
            Duration optimizeJobInterval,
            @JsonProperty(OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES)
            Optional<Integer> optimizeMaxConcurrentFileGroupRewrites,
            @JsonProperty(PARALLEL_RETRIEVAL_ENABLED)
            Boolean parallelRetrievalEnabled,
            @JsonProperty(RETRIEVAL_CONVERT_THREADS)
            Long retrievalConvertThreads,
            @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE)
            Long retrievalConvertBatchSize,
            @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS)
            Long retrievalInflightRequests,
            @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE)
            Long retrievalBulkBatchSize,
            @JsonProperty(RETENTION_TIME)
            @Nullable
            Duration retentionTime
    ) {
        // Each requireNonNullElse keeps a supplied value and falls back only on null. For example,
        // a payload with retrieval_inflight_requests set to 8 keeps 8, while one that omits
        // parallel_retrieval_enabled gets true from DEFAULT_PARALLEL_RETRIEVAL_ENABLED. The boxed
        // values are unboxed into the record's primitive components only after this substitution,
        // so the fallback has to come first.
        return new DataWarehouseConfig(
                activeBackend,
                icebergCommitInterval,
                icebergTargetFileSize,
                parquetRowGroupSize,
                parquetPageSize,
                journalReaderBatchSize,
                Objects.requireNonNullElse(optimizeJobEnabled, DEFAULT_OPTIMIZE_JOB_ENABLED),
                Objects.requireNonNullElse(optimizeJobInterval, DEFAULT_OPTIMIZE_JOB_INTERVAL),
                optimizeMaxConcurrentFileGroupRewrites,
                Objects.requireNonNullElse(parallelRetrievalEnabled, DEFAULT_PARALLEL_RETRIEVAL_ENABLED),
                Objects.requireNonNullElse(retrievalConvertThreads, DEFAULT_RETRIEVAL_CONVERT_THREADS),
                Objects.requireNonNullElse(retrievalConvertBatchSize, DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE),
                Objects.requireNonNullElse(retrievalInflightRequests, DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS),
                Objects.requireNonNullElse(retrievalBulkBatchSize, DEFAULT_RETRIEVAL_BULK_BATCH_SIZE),
                retentionTime
        );
    }
}
