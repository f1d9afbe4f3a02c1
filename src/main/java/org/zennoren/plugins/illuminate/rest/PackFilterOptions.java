package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Map;

/**
 * The distinct values that the bundles' packs hold in each asked field.
 */
public record PackFilterOptions(@JsonValue Map<String, List<Object>> options) {
}
