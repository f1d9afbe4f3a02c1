package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One field filter of a retrieval or query: records whose field holds the value match.
 */
public record RetrievalFilter(@JsonProperty("field_name") String fieldName,
                              @JsonProperty("value") String value) {

    /**
     * How several filters combine.
     */
    public enum Operator {
        AND,
        OR
    }
}
