/*
 * Immutable value holding a backend config's id, title, description and settings, with Jackson
 * property names on each accessor and MongoJack id mapping on the id. The constructor and the
 * nested builder both reject a null title, description or settings, while id may be null.
 * toBuilder copies an instance into a builder, and build() passes the fields to
 * AutoValue_DataLakeBackendConfig. equals and hashCode cover all four fields, and two null ids
 * count as equal.
 */
package org.zennoren.plugins.datawarehouse.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

abstract class $AutoValue_DataLakeBackendConfig extends DataLakeBackendConfig {

  private final @Nullable String id;

  @NotBlank
  private final String title;

  private final String description;

  private final DataLakeBackendSettingsDTO settings;

  $AutoValue_DataLakeBackendConfig(
      @Nullable String id,
      @NotBlank String title,
      String description,
      DataLakeBackendSettingsDTO settings) {
    this.id = id;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (settings == null) {
      throw new NullPointerException("Null settings");
    }
    this.settings = settings;
  }

  @JsonProperty("id")
  @Nullable
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("title")
  @NotBlank
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("description")
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("settings")
  @Override
  public DataLakeBackendSettingsDTO settings() {
    return settings;
  }

  @Override
  public String toString() {
    return "DataLakeBackendConfig{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "settings=" + settings
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DataLakeBackendConfig) {
      DataLakeBackendConfig that = (DataLakeBackendConfig) o;
      // The id comparison is null-aware, while the other three fields are known to be non-null
      // from the constructor. Comparison goes through the accessors of any DataLakeBackendConfig,
      // so another implementation with equal fields compares equal.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.settings.equals(that.settings());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XOR-ing its hash, so field order
    // changes the result. A null id contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= settings.hashCode();
    return h$;
  }

  @Override
  public DataLakeBackendConfig.Builder toBuilder() {
    return new $AutoValue_DataLakeBackendConfig.Builder(this);
  }

  static class Builder extends DataLakeBackendConfig.Builder {
    private String id;
    @NotBlank
    private String title;
    private String description;
    private DataLakeBackendSettingsDTO settings;
    Builder() {
    }
    /**
     * Copies without null checks, because a built source already holds non-null required fields.
     */
    Builder(DataLakeBackendConfig source) {
      this.id = source.id();
      this.title = source.title();
      this.description = source.description();
      this.settings = source.settings();
    }
    @Override
    public DataLakeBackendConfig.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public DataLakeBackendConfig.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public DataLakeBackendConfig.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public DataLakeBackendConfig.Builder settings(DataLakeBackendSettingsDTO settings) {
      if (settings == null) {
        throw new NullPointerException("Null settings");
      }
      this.settings = settings;
      return this;
    }
    @Override
    public DataLakeBackendConfig build() {
      // Every missing required name is collected before throwing. For example, with title and
      // settings unset, the message is "Missing required properties: title settings".
      if (this.title == null
          || this.description == null
          || this.settings == null) {
        StringBuilder missing = new StringBuilder();
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if (this.settings == null) {
          missing.append(" settings");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DataLakeBackendConfig(
          this.id,
          this.title,
          this.description,
          this.settings);
    }
  }

}
