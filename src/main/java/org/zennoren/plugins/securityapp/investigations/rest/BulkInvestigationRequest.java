package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The investigations a bulk request acts on.
 */
public record BulkInvestigationRequest(@JsonProperty("ids") List<String> ids) {
}
