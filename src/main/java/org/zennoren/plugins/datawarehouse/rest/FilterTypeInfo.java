package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A field that archived messages can be filtered on, with the Java type of its values.
 *
 * @param multiValued the field holds a list of values, and a filter matches any one of them
 * @param inMemory    the filter is checked on each read record instead of narrowing the table scan
 */
public record FilterTypeInfo(@JsonProperty("field_name") String fieldName,
                             @JsonProperty("type") Class<?> clazz,
                             @JsonProperty("multi_valued") boolean multiValued,
                             @JsonProperty("in_memory") boolean inMemory) {

    /**
     * The filterable fields of the internal data lake's message tables, by field name.
     */
    public static final Map<String, FilterTypeInfo> ALL_FILTERS = List.of(
                    new FilterTypeInfo("id", String.class, false, false),
                    new FilterTypeInfo("source", String.class, false, false),
                    new FilterTypeInfo("gl2_source_input", String.class, false, false),
                    new FilterTypeInfo("gl2_source_node", String.class, false, false),
                    new FilterTypeInfo("streams", String.class, true, true),
                    new FilterTypeInfo("associated_assets", String.class, true, true))
            .stream()
            .collect(Collectors.toUnmodifiableMap(FilterTypeInfo::fieldName, Function.identity()));
}
