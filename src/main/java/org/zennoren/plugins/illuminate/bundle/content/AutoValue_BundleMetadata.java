/*
 * Immutable value implementation of BundleMetadata that holds the bundle, an optional
 * spotlight-pack list and required pack, index and stream lists, and exposes each through a
 * Jackson JSON property. Objects are created only through the nested Builder: its setters reject
 * null for required properties, and build() reports every missing one in a single exception.
 * equals() and hashCode() cover all five properties, treating a null spotlight-pack list as a
 * value of its own. The lists are stored exactly as passed in.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The constructor is private, so Builder.build() is the only way to create an instance, and
 * required fields are non-null by the time it runs.
 */
final class AutoValue_BundleMetadata extends BundleMetadata {

  private final BundleMetadata.Bundle bundle;

  /**
   * The only nullable property: null means the value was never set, which equals() and hashCode()
   * treat as different from an empty list.
   */
  @Nullable
  private final List<BundleMetadata.SpotlightPack> spotlightPacks;

  private final List<BundleMetadata.Pack> packs;

  private final List<BundleMetadata.Index> indices;

  private final List<BundleMetadata.Stream> streams;

  private AutoValue_BundleMetadata(
      BundleMetadata.Bundle bundle,
      @Nullable List<BundleMetadata.SpotlightPack> spotlightPacks,
      List<BundleMetadata.Pack> packs,
      List<BundleMetadata.Index> indices,
      List<BundleMetadata.Stream> streams) {
    this.bundle = bundle;
    this.spotlightPacks = spotlightPacks;
    this.packs = packs;
    this.indices = indices;
    this.streams = streams;
  }

  @JsonProperty("bundle")
  @Override
  public BundleMetadata.Bundle bundle() {
    return bundle;
  }

  /**
   * Serialized under the snake_case name "spotlight_packs"; the other accessors likewise map to
   * "bundle", "packs", "indices" and "streams".
   */
  @JsonProperty("spotlight_packs")
  @Nullable
  @Override
  public List<BundleMetadata.SpotlightPack> spotlightPacks() {
    return spotlightPacks;
  }

  @JsonProperty("packs")
  @Override
  public List<BundleMetadata.Pack> packs() {
    return packs;
  }

  @JsonProperty("indices")
  @Override
  public List<BundleMetadata.Index> indices() {
    return indices;
  }

  @JsonProperty("streams")
  @Override
  public List<BundleMetadata.Stream> streams() {
    return streams;
  }

  @Override
  public String toString() {
    return "BundleMetadata{"
        + "bundle=" + bundle + ", "
        + "spotlightPacks=" + spotlightPacks + ", "
        + "packs=" + packs + ", "
        + "indices=" + indices + ", "
        + "streams=" + streams
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors of any BundleMetadata, not only this class; only
    // spotlightPacks needs a null check because build() guarantees the others.
    if (o instanceof BundleMetadata) {
      BundleMetadata that = (BundleMetadata) o;
      return this.bundle.equals(that.bundle())
          && (this.spotlightPacks == null ? that.spotlightPacks() == null : this.spotlightPacks.equals(that.spotlightPacks()))
          && this.packs.equals(that.packs())
          && this.indices.equals(that.indices())
          && this.streams.equals(that.streams());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash, a null spotlight-pack list adding 0; the first step gives 1000003 ^
    // bundle.hashCode(). Equal objects thus hash alike, as equals() requires.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= bundle.hashCode();
    h$ *= 1000003;
    h$ ^= (spotlightPacks == null) ? 0 : spotlightPacks.hashCode();
    h$ *= 1000003;
    h$ ^= packs.hashCode();
    h$ *= 1000003;
    h$ ^= indices.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    return h$;
  }

  /**
   * Mutable builder whose setters return this for chaining; fields stay null until set.
   */
  static final class Builder extends BundleMetadata.Builder {
    private BundleMetadata.Bundle bundle;
    private List<BundleMetadata.SpotlightPack> spotlightPacks;
    private List<BundleMetadata.Pack> packs;
    private List<BundleMetadata.Index> indices;
    private List<BundleMetadata.Stream> streams;
    @Override
    public BundleMetadata.Builder bundle(BundleMetadata.Bundle bundle) {
      if (bundle == null) {
        throw new NullPointerException("Null bundle");
      }
      this.bundle = bundle;
      return this;
    }

    @Override
    public BundleMetadata.Builder spotlightPacks(List<BundleMetadata.SpotlightPack> spotlightPacks) {
      // No null check, so passing null clears the optional property.
      this.spotlightPacks = spotlightPacks;
      return this;
    }

    @Override
    public BundleMetadata.Builder packs(List<BundleMetadata.Pack> packs) {
      if (packs == null) {
        throw new NullPointerException("Null packs");
      }
      this.packs = packs;
      return this;
    }

    @Override
    public BundleMetadata.Builder indices(List<BundleMetadata.Index> indices) {
      if (indices == null) {
        throw new NullPointerException("Null indices");
      }
      this.indices = indices;
      return this;
    }

    @Override
    public BundleMetadata.Builder streams(List<BundleMetadata.Stream> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }

    @Override
    public BundleMetadata build() {
      // Collects every missing required name before throwing; with only bundle set, the message is
      // "Missing required properties: packs indices streams".
      if (this.bundle == null
          || this.packs == null
          || this.indices == null
          || this.streams == null) {
        StringBuilder missing = new StringBuilder();
        if (this.bundle == null) {
          missing.append(" bundle");
        }
        if (this.packs == null) {
          missing.append(" packs");
        }
        if (this.indices == null) {
          missing.append(" indices");
        }
        if (this.streams == null) {
          missing.append(" streams");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BundleMetadata(
          this.bundle,
          this.spotlightPacks,
          this.packs,
          this.indices,
          this.streams);
    }
  }

}
