/*
 * Common base for storage-specific backend settings. Jackson picks the concrete subclass from the
 * existing "type" property, which each subclass also writes back through type(). Each subclass
 * turns its fields into Iceberg properties and a location string.
 */
package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import org.graylog2.security.encryption.EncryptedValueService;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = FSBackendSettingsDTO.class, name = FSBackendSettingsDTO.TYPE_NAME),
        @JsonSubTypes.Type(value = S3BackendSettingsDTO.class, name = S3BackendSettingsDTO.TYPE_NAME),
        @JsonSubTypes.Type(value = GCSBackendSettingsDTO.class, name = GCSBackendSettingsDTO.TYPE_NAME),
})
public abstract class DataLakeBackendSettingsDTO {
    protected static final String FIELD_TYPE = "type";
    public static final String FIELD_OUTPUT_PATH = "output_path";

    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    public abstract String outputPath();

    public abstract Map<String, String> toIcebergProperties(EncryptedValueService encryptedValueService, String dataDir);

    public abstract String dataLakeLocation();

    // The default merge ignores the stored settings and returns the incoming ones unchanged; S3
    // overrides it to carry over its secret.
    public DataLakeBackendSettingsDTO prepareForUpdate(DataLakeBackendSettingsDTO newConfig) {
        return newConfig;
    }
}
