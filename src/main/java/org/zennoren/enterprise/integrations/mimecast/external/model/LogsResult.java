package org.zennoren.enterprise.integrations.mimecast.external.model;

import org.joda.time.DateTime;

/**
 * What one fetch handed on: how many records, and the latest record time, where the next fetch
 * starts.
 */
public record LogsResult(int count, DateTime latestTimestamp) {
}
