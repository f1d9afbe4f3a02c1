package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The distinct values of each asked field among the investigations, read from the grouping of their documents.
 */
public class InvestigationFilterOptions {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @JsonAnySetter
    void setValue(String field, Object value) {
        if (!"_id".equals(field)) {
            values.put(field, value);
        }
    }

    @JsonAnyGetter
    public Map<String, Object> values() {
        return values;
    }
}
