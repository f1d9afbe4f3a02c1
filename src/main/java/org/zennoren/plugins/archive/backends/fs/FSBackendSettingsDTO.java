/*
 * A value class for file-system backend settings whose only state is the output path, which must
 * be non-null. The type is a constant, and equality, hash and text all rest on the path alone.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;

/**
 * Settings of the file-system backend: the directory archives are written to, on this node.
 */
public class FSBackendSettingsDTO extends ArchiveBackendSettingsDTO {
    public static final String TYPE_NAME = "fs-1";

    private final String outputPath;

    private FSBackendSettingsDTO(String outputPath) {
        // Both factory methods come through here, so JSON lacking output_path fails with a
        // NullPointerException naming outputPath.
        this.outputPath = Objects.requireNonNull(outputPath, "outputPath");
    }

    /**
     * The type is always the file-system backend's, whatever the input names.
     */
    @JsonCreator
    public static FSBackendSettingsDTO create(@JsonProperty("type") String type, @JsonProperty("output_path") String outputPath) {
        return new FSBackendSettingsDTO(outputPath);
    }

    /**
     * For building settings in code, where no type is given.
     */
    public static FSBackendSettingsDTO create(String outputPath) {
        return new FSBackendSettingsDTO(outputPath);
    }

    @Override
    public String type() {
        return TYPE_NAME;
    }

    @Override
    public String outputPath() {
        return outputPath;
    }

    @Override
    public boolean equals(Object o) {
        // Two settings with the same path are equal; instanceof means a subclass instance can
        // equal one of this class.
        return o instanceof FSBackendSettingsDTO that && outputPath.equals(that.outputPath);
    }

    @Override
    public int hashCode() {
        return outputPath.hashCode();
    }

    @Override
    public String toString() {
        return "FSBackendSettingsDTO{outputPath=" + outputPath + "}";
    }
}
