/*
 * The request body for editing a forwarder. Only the title, description and input profile can
 * change; the service keeps the stored hostname, node id and timestamps.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.annotation.Nullable;

public record UpdateForwarderRequest(@JsonProperty("title") String title,
                                     @JsonProperty("description") @Nullable String description,
                                     @JsonProperty("input_profile_id") Optional<String> inputProfileId) {
    public UpdateForwarderRequest {
        inputProfileId = inputProfileId == null ? Optional.empty() : inputProfileId;
    }
}
