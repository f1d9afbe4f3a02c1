/*
 * Immutable DataLakeDeletionJob.Config with one non-null type string, which is created only
 * through the nested builder. Equality and hash depend on the type alone, and Jackson writes it
 * under the key "type".
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The job definition config of the job type: it holds only the type name.
 */
final class AutoValue_DataLakeDeletionJob_Config extends DataLakeDeletionJob.Config {

  private final String type;

  private AutoValue_DataLakeDeletionJob_Config(String type) {
    this.type = type;
  }

  @Override
  @JsonProperty("type")
  public String type() {
    return type;
  }

  @Override
  public String toString() {
    return "Config{type=" + type + "}";
  }

  @Override
  public boolean equals(Object o) {
    // Equal to any DataLakeDeletionJob.Config, of this class or another, whose type() is equal.
    return o == this || (o instanceof DataLakeDeletionJob.Config that && type.equals(that.type()));
  }

  @Override
  public int hashCode() {
    // Combines a fixed constant with the type's hash, so configs with equal types get equal
    // hashes.
    return 1000003 ^ type.hashCode();
  }

  static final class Builder extends DataLakeDeletionJob.Config.Builder {
    private String type;

    Builder() {
    }

    @Override
    public DataLakeDeletionJob.Config.Builder type(String type) {
      // Rejects null at the call instead of at build time.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    DataLakeDeletionJob.Config autoBuild() {
      // Stops a build in which type(...) was never called.
      if (this.type == null) {
        throw new IllegalStateException("Missing required properties: type");
      }
      return new AutoValue_DataLakeDeletionJob_Config(this.type);
    }
  }
}
