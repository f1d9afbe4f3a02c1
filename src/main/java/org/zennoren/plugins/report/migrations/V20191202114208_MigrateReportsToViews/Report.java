package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored report as the migration reads and writes it: its id, and the rest of the document kept
 * as it is.
 */
record Report(@Id @ObjectId @JsonProperty("id") String id,
              @JsonAnySetter @JsonAnyGetter Map<String, Object> fields) {
}
