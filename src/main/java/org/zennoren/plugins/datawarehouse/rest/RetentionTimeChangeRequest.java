package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.time.Duration;

/**
 * A stream's own retention time; null falls back to the global retention.
 */
public record RetentionTimeChangeRequest(@JsonProperty("retention_time") @Nullable Duration retentionTime) {
}
