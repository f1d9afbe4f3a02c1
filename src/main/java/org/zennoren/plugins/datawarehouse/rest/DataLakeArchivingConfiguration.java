package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.time.Duration;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stream's Data Lake archiving configuration: whether its messages are archived and how long
 * they are kept. A null retention time means the global retention applies.
 */
public record DataLakeArchivingConfiguration(@Id @ObjectId @Nullable @JsonProperty(FIELD_ID) String id,
                                             @JsonProperty(FIELD_STREAM_ID) String streamId,
                                             @Nullable @JsonProperty(FIELD_LAST_KNOWN_STREAM_TITLE) String lastKnownStreamTitle,
                                             @JsonProperty(FIELD_ENABLED) boolean enabled,
                                             @Nullable @JsonProperty(FIELD_RETENTION_TIME) Duration retentionTime) {
    public static final String FIELD_ID = "id";
    public static final String FIELD_STREAM_ID = "stream_id";
    public static final String FIELD_LAST_KNOWN_STREAM_TITLE = "last_known_stream_title";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_RETENTION_TIME = "retention_time";
}
