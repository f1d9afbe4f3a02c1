package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields whose values to list, over the events of the last timerange seconds; the field list is changed in place.
 */
public record SecurityEventFilterOptionsRequest(@JsonProperty("fields") List<String> fields,
                                                @JsonProperty("timerange") int timerange) {
    public SecurityEventFilterOptionsRequest {
        fields = new ArrayList<>(fields);
    }
}
