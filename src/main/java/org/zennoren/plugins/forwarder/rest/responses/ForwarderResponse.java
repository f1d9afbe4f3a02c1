/*
 * Pairs a stored forwarder with whether it was last seen within the service's CONNECTED_TIMEOUT.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.forwarder.db.model.ForwarderDto;

public record ForwarderResponse(@JsonProperty("forwarder") ForwarderDto forwarder,
                                @JsonProperty("is_online") boolean isOnline) {
}
