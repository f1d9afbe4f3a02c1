package org.zennoren.plugins.securityapp.investigations.rest.export;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.graylog2.database.filtering.AttributeFilter;
import org.zennoren.plugins.views.search.searchtypes.Sort;

/**
 * Which investigations to export, in which order, and which of their fields.
 */
public record InvestigationsExportRequest(@JsonProperty("exported_field_names") List<String> exportedFieldNames,
                                          @JsonProperty("limit") int limit,
                                          @JsonProperty("filters") List<AttributeFilter> filters,
                                          @JsonProperty("sorts") List<Sort> sorts) {
}
