package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

/**
 * An error the cluster answered: its HTTP status and what it said.
 */
public record ApiError(@JsonProperty("status") Integer status, @JsonProperty("error") JsonNode error) {
    public static ApiError of(int status, String error) {
        return new ApiError(status, TextNode.valueOf(error));
    }
}
