/*
 * Immutable value class for GcsBackendSettingsDTOV1, with its builder. Instances come only from
 * Builder.autoBuild, which rejects missing required fields; the parent's build() normalizes the
 * input before calling it. The accessors carry the JSON property names used when serializing.
 * equals and hashCode cover all six fields, so two settings with the same values are
 * interchangeable in comparisons and as map keys. toBuilder seeds a new Builder from an existing
 * value, so one field can be changed and the rest kept.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

final class AutoValue_GcsBackendSettingsDTOV1 extends GcsBackendSettingsDTOV1 {

  private final String type;

  private final Optional<String> projectId;

  private final Optional<URI> endpointUri;

  private final String bucket;

  private final String outputPath;

  private final String spoolDirectory;

  /**
   * Private so that instances come only from autoBuild, which has already checked that type,
   * bucket, outputPath and spoolDirectory are non-null. The two Optional fields are passed on
   * exactly as the builder holds them.
   */
  private AutoValue_GcsBackendSettingsDTOV1(
      String type,
      Optional<String> projectId,
      Optional<URI> endpointUri,
      String bucket,
      String outputPath,
      String spoolDirectory) {
    this.type = type;
    this.projectId = projectId;
    this.endpointUri = endpointUri;
    this.bucket = bucket;
    this.outputPath = outputPath;
    this.spoolDirectory = spoolDirectory;
  }

  @JsonProperty("type")

  @Override
  public String type() {
    return type;
  }

  @JsonProperty("project_id")

  @Override
  public Optional<String> projectId() {
    return projectId;
  }

  @JsonProperty("endpoint_uri")

  @Override
  public Optional<URI> endpointUri() {
    return endpointUri;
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

  @JsonProperty("spool_directory")

  @Override
  public String spoolDirectory() {
    return spoolDirectory;
  }

  @Override
  public String toString() {
    return "GcsBackendSettingsDTOV1{"
        + "type=" + type + ", "
        + "projectId=" + projectId + ", "
        + "endpointUri=" + endpointUri + ", "
        + "bucket=" + bucket + ", "
        + "outputPath=" + outputPath + ", "
        + "spoolDirectory=" + spoolDirectory
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any GcsBackendSettingsDTOV1 and reads the other side through its accessors, so the
    // result does not depend on the concrete class. Optional fields compare by content, so two
    // empty project ids are equal.
    if (o instanceof GcsBackendSettingsDTOV1) {
      GcsBackendSettingsDTOV1 that = (GcsBackendSettingsDTOV1) o;
      return this.type.equals(that.type())
          && this.projectId.equals(that.projectId())
          && this.endpointUri.equals(that.endpointUri())
          && this.bucket.equals(that.bucket())
          && this.outputPath.equals(that.outputPath())
          && this.spoolDirectory.equals(that.spoolDirectory());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing in that field's hash. For
    // the first field, h becomes 1000003 ^ type.hashCode(), and the rest follow in declaration
    // order, so the result depends on field order as well as on values; int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= projectId.hashCode();
    h$ *= 1000003;
    h$ ^= endpointUri.hashCode();
    h$ *= 1000003;
    h$ ^= bucket.hashCode();
    h$ *= 1000003;
    h$ ^= outputPath.hashCode();
    h$ *= 1000003;
    h$ ^= spoolDirectory.hashCode();
    return h$;
  }

  @Override
  public GcsBackendSettingsDTOV1.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends GcsBackendSettingsDTOV1.Builder {
    private String type;
    /**
     * The optional fields start as empty Optionals rather than null, so a builder that never sets
     * them still builds with both absent.
     */
    private Optional<String> projectId = Optional.empty();
    private Optional<URI> endpointUri = Optional.empty();
    private String bucket;
    private String outputPath;
    private String spoolDirectory;
    Builder() {
    }
    /**
     * Copies every field from the source, so toBuilder followed by a single setter changes only
     * that field.
     */
    Builder(GcsBackendSettingsDTOV1 source) {
      this.type = source.type();
      this.projectId = source.projectId();
      this.endpointUri = source.endpointUri();
      this.bucket = source.bucket();
      this.outputPath = source.outputPath();
      this.spoolDirectory = source.spoolDirectory();
    }
    @Override
    public GcsBackendSettingsDTOV1.Builder type(String type) {
      // Setters for required fields reject null at once with a message naming the field, while
      // projectId and endpointUri turn null into an empty Optional.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public GcsBackendSettingsDTOV1.Builder projectId(@Nullable String projectId) {
      this.projectId = Optional.ofNullable(projectId);
      return this;
    }
    /**
     * Exposed so that the parent's build() can inspect and clear the current value before
     * autoBuild runs.
     */
    @Override
    public Optional<String> projectId() {
      return this.projectId;
    }
    @Override
    public GcsBackendSettingsDTOV1.Builder endpointUri(@Nullable URI endpointUri) {
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }
    @Override
    public Optional<URI> endpointUri() {
      return this.endpointUri;
    }
    @Override
    public GcsBackendSettingsDTOV1.Builder bucket(String bucket) {
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }
    @Override
    public GcsBackendSettingsDTOV1.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public GcsBackendSettingsDTOV1.Builder spoolDirectory(String spoolDirectory) {
      if (spoolDirectory == null) {
        throw new NullPointerException("Null spoolDirectory");
      }
      this.spoolDirectory = spoolDirectory;
      return this;
    }
    @Override
    public GcsBackendSettingsDTOV1 autoBuild() {
      // Collects every missing required field before failing, so a builder with neither type nor
      // bucket set throws "Missing required properties: type bucket" in a single message.
      if (this.type == null
          || this.bucket == null
          || this.outputPath == null
          || this.spoolDirectory == null) {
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
        if (this.spoolDirectory == null) {
          missing.append(" spoolDirectory");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GcsBackendSettingsDTOV1(
          this.type,
          this.projectId,
          this.endpointUri,
          this.bucket,
          this.outputPath,
          this.spoolDirectory);
    }
  }

}
