package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.Optional;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A registered forwarder: the node it runs on, the input profile it is given, and when it was
 * created and last seen.
 */
public record ForwarderDto(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                           @JsonProperty("title") String title,
                           @JsonProperty("description") @Nullable String description,
                           @JsonProperty("hostname") String hostname,
                           @JsonProperty("node_id") String nodeId,
                           @JsonProperty("input_profile_id") Optional<String> inputProfileId,
                           @JsonProperty("created_at") ZonedDateTime createdAt,
                           @JsonProperty("last_seen_at") @Nullable ZonedDateTime lastSeenAt) {
    public ForwarderDto {
        inputProfileId = inputProfileId == null ? Optional.empty() : inputProfileId;
    }
}
