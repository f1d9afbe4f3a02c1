/*
 * Immutable settings value with required type, bucket and outputPath, plus optional awsRegion,
 * endpointUri, awsAccessKeyId, awsSecretAccessKey and awsAssumeRoleArn, serialized under
 * snake_case Jackson names. The secret is held as an EncryptedValue rather than a String. The
 * builder wraps nullable inputs with Optional.ofNullable over empty defaults, and autoBuild checks
 * only the three required fields. The builder offers getters for the optional fields except the
 * secret. equals, hashCode and toString cover all eight fields.
 */
package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.security.encryption.EncryptedValue;

final class AutoValue_S3BackendSettingsDTO extends S3BackendSettingsDTO {

  private final String type;

  private final String bucket;

  private final Optional<String> awsRegion;

  private final Optional<URI> endpointUri;

  private final Optional<String> awsAccessKeyId;

  /**
   * What toString prints and what equals compares for the secret depend on EncryptedValue's own
   * methods, reached through the Optional.
   */
  private final Optional<EncryptedValue> awsSecretAccessKey;

  private final Optional<String> awsAssumeRoleArn;

  private final String outputPath;

  /**
   * Parameters are positional and several are Strings, so swapping type, bucket or outputPath in a
   * call would still compile. outputPath comes last here, and autoBuild must keep that order.
   */
  private AutoValue_S3BackendSettingsDTO(
      String type,
      String bucket,
      Optional<String> awsRegion,
      Optional<URI> endpointUri,
      Optional<String> awsAccessKeyId,
      Optional<EncryptedValue> awsSecretAccessKey,
      Optional<String> awsAssumeRoleArn,
      String outputPath) {
    this.type = type;
    this.bucket = bucket;
    this.awsRegion = awsRegion;
    this.endpointUri = endpointUri;
    this.awsAccessKeyId = awsAccessKeyId;
    this.awsSecretAccessKey = awsSecretAccessKey;
    this.awsAssumeRoleArn = awsAssumeRoleArn;
    this.outputPath = outputPath;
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

  @JsonProperty("aws_region")
  @Override
  public Optional<String> awsRegion() {
    return awsRegion;
  }

  @JsonProperty("endpoint_uri")
  @Override
  public Optional<URI> endpointUri() {
    return endpointUri;
  }

  @JsonProperty("aws_access_key_id")
  @Override
  public Optional<String> awsAccessKeyId() {
    return awsAccessKeyId;
  }

  /**
   * Serialized under aws_secret_access_key, with the JSON shape of the EncryptedValue decided by
   * that type.
   */
  @JsonProperty("aws_secret_access_key")
  @Override
  public Optional<EncryptedValue> awsSecretAccessKey() {
    return awsSecretAccessKey;
  }

  @JsonProperty("aws_assume_role_arn")
  @Override
  public Optional<String> awsAssumeRoleArn() {
    return awsAssumeRoleArn;
  }

  @JsonProperty("output_path")
  @Override
  public String outputPath() {
    return outputPath;
  }

  @Override
  public String toString() {
    // Optional fields print in wrapped form, for example Optional.empty or Optional[value], and
    // that includes the secret.
    return "S3BackendSettingsDTO{"
        + "type=" + type + ", "
        + "bucket=" + bucket + ", "
        + "awsRegion=" + awsRegion + ", "
        + "endpointUri=" + endpointUri + ", "
        + "awsAccessKeyId=" + awsAccessKeyId + ", "
        + "awsSecretAccessKey=" + awsSecretAccessKey + ", "
        + "awsAssumeRoleArn=" + awsAssumeRoleArn + ", "
        + "outputPath=" + outputPath
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof S3BackendSettingsDTO) {
      S3BackendSettingsDTO that = (S3BackendSettingsDTO) o;
      // All eight fields must match, including whether each optional value is present.
      return this.type.equals(that.type())
          && this.bucket.equals(that.bucket())
          && this.awsRegion.equals(that.awsRegion())
          && this.endpointUri.equals(that.endpointUri())
          && this.awsAccessKeyId.equals(that.awsAccessKeyId())
          && this.awsSecretAccessKey.equals(that.awsSecretAccessKey())
          && this.awsAssumeRoleArn.equals(that.awsAssumeRoleArn())
          && this.outputPath.equals(that.outputPath());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-1000003-then-XOR scheme over all eight fields, in declaration order.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= bucket.hashCode();
    h$ *= 1000003;
    h$ ^= awsRegion.hashCode();
    h$ *= 1000003;
    h$ ^= endpointUri.hashCode();
    h$ *= 1000003;
    h$ ^= awsAccessKeyId.hashCode();
    h$ *= 1000003;
    h$ ^= awsSecretAccessKey.hashCode();
    h$ *= 1000003;
    h$ ^= awsAssumeRoleArn.hashCode();
    h$ *= 1000003;
    h$ ^= outputPath.hashCode();
    return h$;
  }

  @Override
  public S3BackendSettingsDTO.Builder toBuilder() {
    return new AutoValue_S3BackendSettingsDTO.Builder(this);
  }

  static final class Builder extends S3BackendSettingsDTO.Builder {
    private String type;
    private String bucket;
    /**
     * Optional fields start empty so callers need only set the ones they use.
     */
    private Optional<String> awsRegion = Optional.empty();
    private Optional<URI> endpointUri = Optional.empty();
    private Optional<String> awsAccessKeyId = Optional.empty();
    private Optional<EncryptedValue> awsSecretAccessKey = Optional.empty();
    private Optional<String> awsAssumeRoleArn = Optional.empty();
    private String outputPath;
    Builder() {
    }
    /**
     * Copies each Optional as it is, so presence is preserved in the new builder.
     */
    Builder(S3BackendSettingsDTO source) {
      this.type = source.type();
      this.bucket = source.bucket();
      this.awsRegion = source.awsRegion();
      this.endpointUri = source.endpointUri();
      this.awsAccessKeyId = source.awsAccessKeyId();
      this.awsSecretAccessKey = source.awsSecretAccessKey();
      this.awsAssumeRoleArn = source.awsAssumeRoleArn();
      this.outputPath = source.outputPath();
    }
    @Override
    public S3BackendSettingsDTO.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public S3BackendSettingsDTO.Builder bucket(String bucket) {
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }
    @Override
    public S3BackendSettingsDTO.Builder awsRegion(@Nullable String awsRegion) {
      // A null region resets the field to empty.
      this.awsRegion = Optional.ofNullable(awsRegion);
      return this;
    }
    @Override
    public Optional<String> awsRegion() {
      return awsRegion;
    }
    @Override
    public S3BackendSettingsDTO.Builder endpointUri(@Nullable URI endpointUri) {
      this.endpointUri = Optional.ofNullable(endpointUri);
      return this;
    }
    @Override
    public Optional<URI> endpointUri() {
      return endpointUri;
    }
    @Override
    public S3BackendSettingsDTO.Builder awsAccessKeyId(@Nullable String awsAccessKeyId) {
      this.awsAccessKeyId = Optional.ofNullable(awsAccessKeyId);
      return this;
    }
    @Override
    public Optional<String> awsAccessKeyId() {
      return awsAccessKeyId;
    }
    /**
     * Unlike the other optional fields, the secret has a setter but no matching getter on this
     * builder.
     */
    @Override
    public S3BackendSettingsDTO.Builder awsSecretAccessKey(@Nullable EncryptedValue awsSecretAccessKey) {
      this.awsSecretAccessKey = Optional.ofNullable(awsSecretAccessKey);
      return this;
    }
    @Override
    public S3BackendSettingsDTO.Builder awsAssumeRoleArn(@Nullable String awsAssumeRoleArn) {
      this.awsAssumeRoleArn = Optional.ofNullable(awsAssumeRoleArn);
      return this;
    }
    @Override
    public Optional<String> awsAssumeRoleArn() {
      return awsAssumeRoleArn;
    }
    @Override
    public S3BackendSettingsDTO.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public S3BackendSettingsDTO autoBuild() {
      // For example, with type and outputPath both unset, the message is "Missing required
      // properties: type outputPath".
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
      // Argument order must follow the constructor's parameters, with outputPath last after the
      // five optional fields.
      return new AutoValue_S3BackendSettingsDTO(
          this.type,
          this.bucket,
          this.awsRegion,
          this.endpointUri,
          this.awsAccessKeyId,
          this.awsSecretAccessKey,
          this.awsAssumeRoleArn,
          this.outputPath);
    }
  }

}
