/*
 * Immutable settings value holding a type, an output path and a usage threshold, serialized under
 * snake_case Jackson names. Because an int cannot be null, the builder tracks whether
 * usageThreshold was assigned with a bit flag. autoBuild refuses to build until type, outputPath
 * and the threshold have all been supplied. toBuilder seeds a builder from an existing instance
 * with the flag already set.
 */
package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_FSBackendSettingsDTO extends FSBackendSettingsDTO {

  private final String type;

  private final String outputPath;

  private final int usageThreshold;

  /**
   * This constructor does no null checks; only the nested Builder calls it, after autoBuild has
   * checked the required fields.
   */
  private AutoValue_FSBackendSettingsDTO(
      String type,
      String outputPath,
      int usageThreshold) {
    this.type = type;
    this.outputPath = outputPath;
    this.usageThreshold = usageThreshold;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("output_path")
  @Override
  public String outputPath() {
    return outputPath;
  }

  @JsonProperty("usage_threshold")
  @Override
  public int usageThreshold() {
    return usageThreshold;
  }

  @Override
  public String toString() {
    return "FSBackendSettingsDTO{"
        + "type=" + type + ", "
        + "outputPath=" + outputPath + ", "
        + "usageThreshold=" + usageThreshold
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FSBackendSettingsDTO) {
      FSBackendSettingsDTO that = (FSBackendSettingsDTO) o;
      return this.type.equals(that.type())
          && this.outputPath.equals(that.outputPath())
          && this.usageThreshold == that.usageThreshold();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= outputPath.hashCode();
    h$ *= 1000003;
    // The int threshold serves as its own hash and is XOR-ed in directly.
    h$ ^= usageThreshold;
    return h$;
  }

  @Override
  public FSBackendSettingsDTO.Builder toBuilder() {
    return new AutoValue_FSBackendSettingsDTO.Builder(this);
  }

  static final class Builder extends FSBackendSettingsDTO.Builder {
    private String type;
    private String outputPath;
    private int usageThreshold;
    /**
     * Bit 0 records that usageThreshold was assigned, since the default 0 cannot be told apart
     * from an explicit 0.
     */
    private byte set$0;
    Builder() {
    }
    Builder(FSBackendSettingsDTO source) {
      this.type = source.type();
      this.outputPath = source.outputPath();
      this.usageThreshold = source.usageThreshold();
      // The threshold is marked as set because the source instance always carries one.
      set$0 = 1;
    }
    @Override
    public FSBackendSettingsDTO.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public FSBackendSettingsDTO.Builder outputPath(String outputPath) {
      if (outputPath == null) {
        throw new NullPointerException("Null outputPath");
      }
      this.outputPath = outputPath;
      return this;
    }
    @Override
    public FSBackendSettingsDTO.Builder usageThreshold(int usageThreshold) {
      this.usageThreshold = usageThreshold;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public FSBackendSettingsDTO autoBuild() {
      // set$0 != 1 catches an unset threshold. For example, with only type given, the message is
      // "Missing required properties: outputPath usageThreshold".
      if (set$0 != 1
          || this.type == null
          || this.outputPath == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.outputPath == null) {
          missing.append(" outputPath");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" usageThreshold");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FSBackendSettingsDTO(
          this.type,
          this.outputPath,
          this.usageThreshold);
    }
  }

}
