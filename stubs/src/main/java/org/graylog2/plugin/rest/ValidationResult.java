// Host stand-in: the errors a validation found, by field.
package org.graylog2.plugin.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidationResult {
    private final Map<String, List<String>> errors = new LinkedHashMap<>();

    public void addError(String fieldName, String error) {
        errors.computeIfAbsent(fieldName, name -> new ArrayList<>()).add(error);
    }

    @JsonProperty("failed")
    public boolean failed() {
        return !errors.isEmpty();
    }

    @JsonProperty("errors")
    public Map<String, List<String>> getErrors() {
        return errors;
    }
}
