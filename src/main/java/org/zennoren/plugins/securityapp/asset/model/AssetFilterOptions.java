package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Map;

/**
 * The distinct values that the assets hold in each asked field.
 */
public record AssetFilterOptions(@JsonValue Map<String, List<Object>> options) {
}
