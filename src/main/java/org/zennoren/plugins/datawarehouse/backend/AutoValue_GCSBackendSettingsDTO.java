/*
 * Immutable settings value with required type, bucket and outputPath, plus optional endpointUri
 * and projectId, serialized under snake_case Jackson names. The builder's optional setters accept
 * null and wrap the value with Optional.ofNullable, and both optional fields start as
 * Optional.empty(). As a result, the built optional fields are not null when set through the
 * builder. The builder also exposes getters for the two optional fields, so code holding it can
 * read their current values before autoBuild. equals and hashCode span all five fields.
 */
package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

final class AutoValue_GCSBackendSettingsDTO extends GCSBackendSettingsDTO {

  private final String type;

  private final String bucket;

  private final String outputPath;

  /**
   * equals and hashCode call methods on the Optional fields without null checks, relying on the
   * builder's empty defaults and wrapping setters.
   */
  private final Optional<URI> endpointUri;

  private final Optional<String> projectId;

  /**
   * This constructor does no checks; Builder.autoBuild calls it only after verifying the three
   * required fields.
   */
  private AutoValue_GCSBackendSettingsDTO(
      String type,
      String bucket,
      String outputPath,
      Optional<URI> endpointUri,
      Optional<String> projectId) {
    this.type = type;
    this.bucket = bucket;
    this.outputPath = outputPath;
    this.endpointUri = endpointUri;
    this.projectId = projectId;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("bucket")
  @Override
  public String bucket() {
    return bucket;
  }

  @JsonProperty("output_path")
  @Override
  public String outputPath() {
    return outputPath;
  }

  @JsonProperty("endpoint_uri")
  @Override
  public Optional<URI> endpointUri() {
    return endpointUri;
  }

  @JsonProperty("project_id")
  @Override
  public Optional<String> projectId() {
    return projectId;
  }

  @Override
  public String toString() {
    return "GCSBackendSettingsDTO{"
        + "type=" + type + ", "
        + "bucket=" + bucket + ", "
        + "outputPath=" + outputPath + ", "
        + "endpointUri=" + endpointUri + ", "
        + "projectId=" + projectId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GCSBackendSettingsDTO) {
      GCSBackendSettingsDTO that = (GCSBackendSettingsDTO) o;
      // Optional.equals compares the wrapped values, so two empty endpoints are equal, while an
      // empty one and a present one differ.
      return this.type.equals(that.type())
          && this.bucket.equals(that.bucket())
          && this.outputPath.equals(that.outputPath())
          && this.endpointUri.equals(that.endpointUri())
          && this.projectId.equals(that.projectId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= bucket.hashCode();
    h$ *= 1000003;
    h$ ^= outputPath.hashCode();
    h$ *= 1000003;
    h$ ^= endpointUri.hashCode();
    h$ *= 1000003;
    h$ ^= projectId.hashCode();
    return h$;
  }

  @Override
  public GCSBackendSettingsDTO.Builder toBuilder() {
    return new AutoValue_GCSBackendSettingsDTO.Builder(this);
  }

  static final class Builder extends GCSBackendSettingsDTO.Builder {
    private String type;
    private String bucket;
    private String outputPath;
    /**
     * Optional fields default to empty so they can be left out; autoBuild never checks them.
     */
    private Optional<URI> endpointUri = Optional.empty();
    private Optional<String> projectId = Optional.empty();
    Builder() {
    }
    Builder(GCSBackendSettingsDTO source) {
      this.type = source.type();
      this.bucket = source.bucket();
      this.outputPath = source.outputPath();
      this.endpointUri = source.endpointUri();
      this.projectId = source.projectId();
    }
    @Override
    public GCSBackendSettingsDTO.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public GCSBackendSettingsDTO.Builder bucket(String bucket) {
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }
    @Override
    public GCSBackendSettingsDTO.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public GCSBackendSettingsDTO.Builder endpointUri(@Nullable URI endpointUri) {
      // Passing null resets a previously set endpoint to empty instead of throwing.
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }
    /**
     * Returns the builder's current value, which stays empty until endpointUri is called with a
     * non-null URI.
     */
    @Override
    public Optional<URI> endpointUri() {
      return endpointUri;
    }
    @Override
    public GCSBackendSettingsDTO.Builder projectId(@Nullable String projectId) {
      this.projectId = Optional.ofNullable(projectId);
      return this;
    }
    @Override
    public Optional<String> projectId() {
      return projectId;
    }
    @Override
    public GCSBackendSettingsDTO autoBuild() {
      // Only the three required fields are checked. For example, a missing bucket alone gives
      // "Missing required properties: bucket".
      if (this.type == null
          || this.bucket == null
          || this.outputPath == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.bucket == null) {
          missing.append(" bucket");
        }
        if (this.outputPath == null) {
          missing.append(" outputPath");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GCSBackendSettingsDTO(
          this.type,
          this.bucket,
          this.outputPath,
          this.endpointUri,
          this.projectId);
    }
  }

}
