/*
 * Immutable value implementation of BundleMetadata.Index: five required strings (id and four
 * index-set settings) and four optional ones (an update file, stream title and description, and a
 * list of stream categories), each exposed as a snake_case Jackson JSON property. Instances come
 * only from the nested Builder, which rejects null in required setters and checks all required
 * fields together in build(). equals() and hashCode() cover all nine properties, treating null
 * optional values as values of their own. The category list is stored as passed in.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The constructor is private, so every instance comes from Builder.build(), which has already
 * checked that the five required strings are non-null.
 */
final class AutoValue_BundleMetadata_Index extends BundleMetadata.Index {

  private final String id;

  private final String indexSetTitle;

  private final String indexSetDescription;

  private final String indexSetPrefix;

  private final String indexSetTemplateFile;

  /**
   * This and the next three fields are the optional properties; null means unset and is compared
   * and hashed as its own value.
   */
  @Nullable
  private final String indexUpdateFile;

  @Nullable
  private final String streamTitle;

  @Nullable
  private final String streamDescription;

  @Nullable
  private final List<String> streamCategories;

  private AutoValue_BundleMetadata_Index(
      String id,
      String indexSetTitle,
      String indexSetDescription,
      String indexSetPrefix,
      String indexSetTemplateFile,
      @Nullable String indexUpdateFile,
      @Nullable String streamTitle,
      @Nullable String streamDescription,
      @Nullable List<String> streamCategories) {
    this.id = id;
    this.indexSetTitle = indexSetTitle;
    this.indexSetDescription = indexSetDescription;
    this.indexSetPrefix = indexSetPrefix;
    this.indexSetTemplateFile = indexSetTemplateFile;
    this.indexUpdateFile = indexUpdateFile;
    this.streamTitle = streamTitle;
    this.streamDescription = streamDescription;
    this.streamCategories = streamCategories;
  }

  /**
   * JSON names are snake_case forms of the accessors, for example indexSetTemplateFile is written
   * as "index_set_template_file".
   */
  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("index_set_title")
  @Override
  public String indexSetTitle() {
    return indexSetTitle;
  }

  @JsonProperty("index_set_description")
  @Override
  public String indexSetDescription() {
    return indexSetDescription;
  }

  @JsonProperty("index_set_prefix")
  @Override
  public String indexSetPrefix() {
    return indexSetPrefix;
  }

  @JsonProperty("index_set_template_file")
  @Override
  public String indexSetTemplateFile() {
    return indexSetTemplateFile;
  }

  @JsonProperty("index_update_file")
  @Nullable
  @Override
  public String indexUpdateFile() {
    return indexUpdateFile;
  }

  @JsonProperty("stream_title")
  @Nullable
  @Override
  public String streamTitle() {
    return streamTitle;
  }

  @JsonProperty("stream_description")
  @Nullable
  @Override
  public String streamDescription() {
    return streamDescription;
  }

  @JsonProperty("stream_categories")
  @Nullable
  @Override
  public List<String> streamCategories() {
    return streamCategories;
  }

  @Override
  public String toString() {
    return "Index{"
        + "id=" + id + ", "
        + "indexSetTitle=" + indexSetTitle + ", "
        + "indexSetDescription=" + indexSetDescription + ", "
        + "indexSetPrefix=" + indexSetPrefix + ", "
        + "indexSetTemplateFile=" + indexSetTemplateFile + ", "
        + "indexUpdateFile=" + indexUpdateFile + ", "
        + "streamTitle=" + streamTitle + ", "
        + "streamDescription=" + streamDescription + ", "
        + "streamCategories=" + streamCategories
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any BundleMetadata.Index, comparing through its accessors; the four optional
    // properties use null-safe checks, the five required ones call equals() directly since they
    // cannot be null.
    if (o instanceof BundleMetadata.Index) {
      BundleMetadata.Index that = (BundleMetadata.Index) o;
      return this.id.equals(that.id())
          && this.indexSetTitle.equals(that.indexSetTitle())
          && this.indexSetDescription.equals(that.indexSetDescription())
          && this.indexSetPrefix.equals(that.indexSetPrefix())
          && this.indexSetTemplateFile.equals(that.indexSetTemplateFile())
          && (this.indexUpdateFile == null ? that.indexUpdateFile() == null : this.indexUpdateFile.equals(that.indexUpdateFile()))
          && (this.streamTitle == null ? that.streamTitle() == null : this.streamTitle.equals(that.streamTitle()))
          && (this.streamDescription == null ? that.streamDescription() == null : this.streamDescription.equals(that.streamDescription()))
          && (this.streamCategories == null ? that.streamCategories() == null : this.streamCategories.equals(that.streamCategories()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each of the nine fields in declaration order, multiplies by 1000003 and
    // XORs in the field's hash, null optionals contributing 0; reordering the fields changes every
    // resulting hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= indexSetTitle.hashCode();
    h$ *= 1000003;
    h$ ^= indexSetDescription.hashCode();
    h$ *= 1000003;
    h$ ^= indexSetPrefix.hashCode();
    h$ *= 1000003;
    h$ ^= indexSetTemplateFile.hashCode();
    h$ *= 1000003;
    h$ ^= (indexUpdateFile == null) ? 0 : indexUpdateFile.hashCode();
    h$ *= 1000003;
    h$ ^= (streamTitle == null) ? 0 : streamTitle.hashCode();
    h$ *= 1000003;
    h$ ^= (streamDescription == null) ? 0 : streamDescription.hashCode();
    h$ *= 1000003;
    h$ ^= (streamCategories == null) ? 0 : streamCategories.hashCode();
    return h$;
  }

  /**
   * Mutable builder whose setters return this for chaining; nothing is validated across fields
   * until build().
   */
  static final class Builder extends BundleMetadata.Index.Builder {
    private String id;
    private String indexSetTitle;
    private String indexSetDescription;
    private String indexSetPrefix;
    private String indexSetTemplateFile;
    private String indexUpdateFile;
    private String streamTitle;
    private String streamDescription;
    private List<String> streamCategories;
    @Override
    public BundleMetadata.Index.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public BundleMetadata.Index.Builder indexSetTitle(String indexSetTitle) {
      if (indexSetTitle == null) {
        throw new NullPointerException("Null indexSetTitle");
      }
      this.indexSetTitle = indexSetTitle;
      return this;
    }

    @Override
    public BundleMetadata.Index.Builder indexSetDescription(String indexSetDescription) {
      if (indexSetDescription == null) {
        throw new NullPointerException("Null indexSetDescription");
      }
      this.indexSetDescription = indexSetDescription;
      return this;
    }

    @Override
    public BundleMetadata.Index.Builder indexSetPrefix(String indexSetPrefix) {
      if (indexSetPrefix == null) {
        throw new NullPointerException("Null indexSetPrefix");
      }
      this.indexSetPrefix = indexSetPrefix;
      return this;
    }

    @Override
    public BundleMetadata.Index.Builder indexSetTemplateFile(String indexSetTemplateFile) {
      if (indexSetTemplateFile == null) {
        throw new NullPointerException("Null indexSetTemplateFile");
      }
      this.indexSetTemplateFile = indexSetTemplateFile;
      return this;
    }

    /**
     * The four optional setters accept null, so a later call with null clears a value set earlier.
     */
    @Override
    public BundleMetadata.Index.Builder indexUpdateFile(String indexUpdateFile) {
      this.indexUpdateFile = indexUpdateFile;
      return this;
    }

    @Override
    public BundleMetadata.Index.Builder streamTitle(String streamTitle) {
      this.streamTitle = streamTitle;
      return this;
    }

    @Override
    public BundleMetadata.Index.Builder streamDescription(String streamDescription) {
      this.streamDescription = streamDescription;
      return this;
    }

    @Override
    public BundleMetadata.Index.Builder streamCategories(List<String> streamCategories) {
      this.streamCategories = streamCategories;
      return this;
    }

    @Override
    public BundleMetadata.Index build() {
      // Lists every unset required field before throwing; with only id and indexSetTitle set, the
      // message is "Missing required properties: indexSetDescription indexSetPrefix
      // indexSetTemplateFile".
      if (this.id == null
          || this.indexSetTitle == null
          || this.indexSetDescription == null
          || this.indexSetPrefix == null
          || this.indexSetTemplateFile == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.indexSetTitle == null) {
          missing.append(" indexSetTitle");
        }
        if (this.indexSetDescription == null) {
          missing.append(" indexSetDescription");
        }
        if (this.indexSetPrefix == null) {
          missing.append(" indexSetPrefix");
        }
        if (this.indexSetTemplateFile == null) {
          missing.append(" indexSetTemplateFile");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Optional fields are passed through as they stand, including null for any that were never
      // set.
      return new AutoValue_BundleMetadata_Index(
          this.id,
          this.indexSetTitle,
          this.indexSetDescription,
          this.indexSetPrefix,
          this.indexSetTemplateFile,
          this.indexUpdateFile,
          this.streamTitle,
          this.streamDescription,
          this.streamCategories);
    }
  }

}
