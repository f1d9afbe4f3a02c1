/*
 * Immutable value holding the parameters of a data lake deletion job: job type, target tables, an
 * optional time window, a full-delete flag and stream ids. Instances come only from the nested
 * Builder, whose autoBuild checks that every non-nullable property was supplied before it calls
 * the private constructor. The accessors carry the Jackson names used when the object is
 * serialized. equals and hashCode cover all six properties, so values with the same content
 * compare equal and hash alike.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

final class AutoValue_DataLakeDeletionJob_Data extends DataLakeDeletionJob.Data {

  private final String type;

  private final List<TableIdentifier> tableIdentifiers;

  @Nullable
  private final Instant timestampFrom;

  @Nullable
  private final Instant timestampTo;

  private final boolean fullDelete;

  private final List<String> streamIds;

  private AutoValue_DataLakeDeletionJob_Data(
      String type,
      List<TableIdentifier> tableIdentifiers,
      @Nullable Instant timestampFrom,
      @Nullable Instant timestampTo,
      boolean fullDelete,
      List<String> streamIds) {
    this.type = type;
    this.tableIdentifiers = tableIdentifiers;
    this.timestampFrom = timestampFrom;
    this.timestampTo = timestampTo;
    this.fullDelete = fullDelete;
    this.streamIds = streamIds;
  }

  @Override
  @JsonProperty("type")
  public String type() {
    return type;
  }

  /**
   * Serialized under the key tables, with TableIdentifierConverter.ToListOfStrings turning the
   * identifiers into a list of strings instead of writing TableIdentifier objects.
   */
  @JsonProperty("tables")
  @JsonSerialize(converter = TableIdentifierConverter.ToListOfStrings.class)
  @Override
  public List<TableIdentifier> tableIdentifiers() {
    return tableIdentifiers;
  }

  @Nullable
  @JsonProperty("timestamp_from")
  @Override
  public Instant timestampFrom() {
    return timestampFrom;
  }

  @Nullable
  @JsonProperty("timestamp_to")
  @Override
  public Instant timestampTo() {
    return timestampTo;
  }

  @JsonProperty("full_delete")
  @Override
  public boolean fullDelete() {
    return fullDelete;
  }

  @JsonProperty("stream_ids")
  @Override
  public List<String> streamIds() {
    return streamIds;
  }

  @Override
  public String toString() {
    return "Data{"
        + "type=" + type + ", "
        + "tableIdentifiers=" + tableIdentifiers + ", "
        + "timestampFrom=" + timestampFrom + ", "
        + "timestampTo=" + timestampTo + ", "
        + "fullDelete=" + fullDelete + ", "
        + "streamIds=" + streamIds
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any DataLakeDeletionJob.Data, not only this class, and reads the other side through
    // its accessors; the two nullable timestamps count as equal when both are null.
    if (o instanceof DataLakeDeletionJob.Data) {
      DataLakeDeletionJob.Data that = (DataLakeDeletionJob.Data) o;
      return this.type.equals(that.type())
          && this.tableIdentifiers.equals(that.tableIdentifiers())
          && (this.timestampFrom == null ? that.timestampFrom() == null : this.timestampFrom.equals(that.timestampFrom()))
          && (this.timestampTo == null ? that.timestampTo() == null : this.timestampTo.equals(that.timestampTo()))
          && this.fullDelete == that.fullDelete()
          && this.streamIds.equals(that.streamIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in each property in turn by multiplying by 1000003 and xoring its hash. Null
    // timestamps contribute 0, and the boolean contributes 1231 or 1237, the same values
    // Boolean.hashCode uses, so objects that are equal always hash alike.
    int h = 1;
    h *= 1000003;
    h ^= type.hashCode();
    h *= 1000003;
    h ^= tableIdentifiers.hashCode();
    h *= 1000003;
    h ^= (timestampFrom == null) ? 0 : timestampFrom.hashCode();
    h *= 1000003;
    h ^= (timestampTo == null) ? 0 : timestampTo.hashCode();
    h *= 1000003;
    h ^= fullDelete ? 1231 : 1237;
    h *= 1000003;
    h ^= streamIds.hashCode();
    return h;
  }

  static final class Builder extends DataLakeDeletionJob.Data.Builder {
    private String type;
    private List<TableIdentifier> tableIdentifiers;
    private Instant timestampFrom;
    private Instant timestampTo;
    private boolean fullDelete;
    private List<String> streamIds;
    /**
     * Bit 0 records whether fullDelete was called, because a primitive boolean has no null that
     * could show it is still unset.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public DataLakeDeletionJob.Data.Builder type(String type) {
      // Required properties are rejected right in the setter, so a null type, table list or stream
      // list never reaches autoBuild.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public DataLakeDeletionJob.Data.Builder tableIdentifiers(List<TableIdentifier> tableIdentifiers) {
      if (tableIdentifiers == null) {
        throw new NullPointerException("Null tableIdentifiers");
      }
      this.tableIdentifiers = tableIdentifiers;
      return this;
    }
    /**
     * The timestamps are optional: null is accepted here, and autoBuild never checks them.
     */
    @Override
    public DataLakeDeletionJob.Data.Builder timestampFrom(@Nullable Instant timestampFrom) {
      this.timestampFrom = timestampFrom;
      return this;
    }
    @Override
    public DataLakeDeletionJob.Data.Builder timestampTo(@Nullable Instant timestampTo) {
      this.timestampTo = timestampTo;
      return this;
    }
    @Override
    public DataLakeDeletionJob.Data.Builder fullDelete(boolean fullDelete) {
      this.fullDelete = fullDelete;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public DataLakeDeletionJob.Data.Builder streamIds(List<String> streamIds) {
      if (streamIds == null) {
        throw new NullPointerException("Null streamIds");
      }
      this.streamIds = streamIds;
      return this;
    }
    @Override
    DataLakeDeletionJob.Data autoBuild() {
      // Fails if fullDelete's bit is unset or if any required reference is still null, and reports
      // every missing property at once rather than only the first.
      if (set$0 != 1
          || this.type == null
          || this.tableIdentifiers == null
          || this.streamIds == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.tableIdentifiers == null) {
          missing.append(" tableIdentifiers");
        }
        // For example, setting type, tableIdentifiers and streamIds but never calling fullDelete
        // leaves set$0 at 0, so the exception message reads Missing required properties:
        // fullDelete.
        if ((set$0 & 1) == 0) {
          missing.append(" fullDelete");
        }
        if (this.streamIds == null) {
          missing.append(" streamIds");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DataLakeDeletionJob_Data(
          this.type,
          this.tableIdentifiers,
          this.timestampFrom,
          this.timestampTo,
          this.fullDelete,
          this.streamIds);
    }
  }

}
