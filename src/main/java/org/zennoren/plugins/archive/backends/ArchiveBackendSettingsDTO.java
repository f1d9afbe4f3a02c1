package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The settings of an archive backend, one subtype per backend type. The "type" property names the
 * subtype, registered under that name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public abstract class ArchiveBackendSettingsDTO {
    @JsonProperty("type")
    public abstract String type();

    /**
     * Where the backend writes its archives; it may hold template variables like "${year}".
     */
    @JsonProperty("output_path")
    public abstract String outputPath();
}
