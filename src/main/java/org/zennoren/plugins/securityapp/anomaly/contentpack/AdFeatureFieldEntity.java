/*
 * Holds one detector feature as content-pack values, with of wrapping a configured FeatureField
 * part by part.
 */
package org.zennoren.plugins.securityapp.anomaly.contentpack;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.plugins.securityapp.anomaly.config.FeatureField;

/**
 * A detector feature in a content pack.
 */
public record AdFeatureFieldEntity(@JsonProperty("feature_name") ValueReference featureName,
                                   @JsonProperty("field_name") ValueReference fieldName,
                                   @JsonProperty("operation") ValueReference operation) {
    /**
     * Each part goes through ValueReference.of unchanged, in the same order in both records:
     * feature name, field name, operation.
     */
    public static AdFeatureFieldEntity of(FeatureField field) {
        return new AdFeatureFieldEntity(ValueReference.of(field.featureName()), ValueReference.of(field.fieldName()),
                ValueReference.of(field.operation()));
    }
}
