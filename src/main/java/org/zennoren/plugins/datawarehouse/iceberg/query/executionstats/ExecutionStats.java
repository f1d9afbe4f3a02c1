package org.zennoren.plugins.datawarehouse.iceberg.query.executionstats;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.apache.iceberg.FileScanTask;

/**
 * Counters of one data lake query, filled in while it runs: files matching the filter, files opened,
 * records evaluated, and the duration in milliseconds.
 */
public class ExecutionStats {
    private int filesMatchingFilterExpression;
    private int filesOpened;
    private long recordsFiltered;
    private long duration;

    public void setFilesMatchingFilterExpression(final int filesMatchingFilterExpression) {
        this.filesMatchingFilterExpression = filesMatchingFilterExpression;
    }

    /**
     * Counts one more data file opened for reading.
     */
    public void newFileOpened(final FileScanTask fileScanTask) {
        filesOpened++;
    }

    /**
     * Counts one more record evaluated against the filter.
     */
    public void newRecordFiltered() {
        recordsFiltered++;
    }

    /**
     * Sets the duration to the time from {@code start} (UTC) until now and returns these stats.
     */
    public ExecutionStats withDurationFromStartUntilNow(final LocalDateTime start) {
        this.duration = Duration.between(start, LocalDateTime.now(ZoneId.of("UTC"))).toMillis();
        return this;
    }

    @JsonProperty("files_matching_filter_expression")
    public int filesMatchingFilterExpression() {
        return filesMatchingFilterExpression;
    }

    @JsonProperty("files_opened")
    public int filesOpened() {
        return filesOpened;
    }

    @JsonProperty("records_filtered")
    public long recordsFiltered() {
        return recordsFiltered;
    }

    /**
     * Milliseconds the query took.
     */
    @JsonProperty("duration")
    public long duration() {
        return duration;
    }
}
