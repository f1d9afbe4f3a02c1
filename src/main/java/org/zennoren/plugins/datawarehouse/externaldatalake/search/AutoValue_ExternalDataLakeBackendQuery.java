/*
 * Immutable query value with an optional type and a required query string, compared by value
 * against any ExternalDataLakeBackendQuery. Only queryString carries a JSON property annotation
 * here.
 */
package org.zennoren.plugins.datawarehouse.externaldatalake.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_ExternalDataLakeBackendQuery extends ExternalDataLakeBackendQuery {

  @Nullable
  private final String type;

  private final String queryString;

  AutoValue_ExternalDataLakeBackendQuery(
      @Nullable String type,
      String queryString) {
    this.type = type;
    // queryString is required, while type may be null and is stored as given.
    if (queryString == null) {
      throw new NullPointerException("Null queryString");
    }
    this.queryString = queryString;
  }

  @Nullable
  @Override
  public String type() {
    return type;
  }

  @JsonProperty
  @Override
  public String queryString() {
    return queryString;
  }

  @Override
  public String toString() {
    return "ExternalDataLakeBackendQuery{"
        + "type=" + type + ", "
        + "queryString=" + queryString
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ExternalDataLakeBackendQuery) {
      ExternalDataLakeBackendQuery that = (ExternalDataLakeBackendQuery) o;
      // Reads the other object through its accessors, so any ExternalDataLakeBackendQuery with
      // equal values matches; two null types count as equal.
      return (this.type == null ? that.type() == null : this.type.equals(that.type()))
          && this.queryString.equals(that.queryString());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // A null type contributes 0, which keeps the hash consistent with equals treating two null
    // types as equal.
    h ^= (type == null) ? 0 : this.type.hashCode();
    h *= 1000003;
    h ^= this.queryString.hashCode();
    return h;
  }

}
