/*
 * The request body for registering a forwarder. The service copies these fields into a new
 * ForwarderDto and sets both of its timestamps itself.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.annotation.Nullable;

public record CreateForwarderRequest(@JsonProperty("title") String title,
                                     @JsonProperty("description") @Nullable String description,
                                     @JsonProperty("hostname") String hostname,
                                     @JsonProperty("node_id") String nodeId,
                                     @JsonProperty("input_profile_id") Optional<String> inputProfileId) {
    /**
     * When the component arrives as null, it is replaced by Optional.empty(), so callers of
     * inputProfileId() never get null.
     */
    public CreateForwarderRequest {
        inputProfileId = inputProfileId == null ? Optional.empty() : inputProfileId;
    }
}
