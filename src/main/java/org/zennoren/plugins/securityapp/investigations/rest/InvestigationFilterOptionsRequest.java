package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The fields whose values to list, among archived or open investigations.
 */
public record InvestigationFilterOptionsRequest(@JsonProperty("archived") boolean archived,
                                                @JsonProperty("fields") List<String> fields) {
}
