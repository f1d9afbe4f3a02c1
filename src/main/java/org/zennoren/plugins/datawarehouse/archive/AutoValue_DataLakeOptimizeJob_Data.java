/*
 * Immutable optimize job parameters made of three required values (type, action, scheduled flag)
 * and four optional ones, created only through the nested builder. The builder wraps each optional
 * value with Optional.ofNullable, and autoBuild checks that the three required values were set.
 * Jackson writes each value under its snake_case key, and equals and hashCode cover all seven.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Immutable holder for optimize job parameters; the optional values are empty when not set.
 */
final class AutoValue_DataLakeOptimizeJob_Data extends DataLakeOptimizeJob.Data {

  private final String type;

  private final DataLakeOptimizeJob.Action action;

  /**
   * A primitive, so the built object always holds true or false.
   */
  private final boolean isScheduled;

  private final Optional<String> streamId;

  private final Optional<Long> targetFileSizeBytes;

  private final Optional<Integer> retainLastNumSnapshots;

  private final Optional<Duration> expireSnapshotsOlderThan;

  /**
   * Private, so autoBuild, after its checks, is the only place that creates an instance.
   */
  private AutoValue_DataLakeOptimizeJob_Data(String type, DataLakeOptimizeJob.Action action, boolean isScheduled,
                                            Optional<String> streamId, Optional<Long> targetFileSizeBytes,
                                            Optional<Integer> retainLastNumSnapshots, Optional<Duration> expireSnapshotsOlderThan) {
    this.type = type;
    this.action = action;
    this.isScheduled = isScheduled;
    this.streamId = streamId;
    this.targetFileSizeBytes = targetFileSizeBytes;
    this.retainLastNumSnapshots = retainLastNumSnapshots;
    this.expireSnapshotsOlderThan = expireSnapshotsOlderThan;
  }

  @Override
  @JsonProperty("type")
  public String type() {
    return type;
  }

  @JsonProperty("action")
  @Override
  public DataLakeOptimizeJob.Action action() {
    return action;
  }

  @JsonProperty("is_scheduled")
  @Override
  public boolean isScheduled() {
    return isScheduled;
  }

  @JsonProperty("stream_id")
  @Override
  public Optional<String> streamId() {
    return streamId;
  }

  @JsonProperty("target_file_size_bytes")
  @Override
  public Optional<Long> targetFileSizeBytes() {
    return targetFileSizeBytes;
  }

  @JsonProperty("retain_last_num_snapshots")
  @Override
  public Optional<Integer> retainLastNumSnapshots() {
    return retainLastNumSnapshots;
  }

  @JsonProperty("expire_snapshots_older_than")
  @Override
  public Optional<Duration> expireSnapshotsOlderThan() {
    return expireSnapshotsOlderThan;
  }

  @Override
  public String toString() {
    return "Data{type=" + type + ", action=" + action + ", isScheduled=" + isScheduled + ", streamId=" + streamId
        + ", targetFileSizeBytes=" + targetFileSizeBytes + ", retainLastNumSnapshots=" + retainLastNumSnapshots
        + ", expireSnapshotsOlderThan=" + expireSnapshotsOlderThan + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Optionals compare by content, so two empty ones are equal and Optional.of(5) equals
    // Optional.of(5); the scheduled flag compares as a primitive.
    return o instanceof DataLakeOptimizeJob.Data that
        && type.equals(that.type())
        && action.equals(that.action())
        && isScheduled == that.isScheduled()
        && streamId.equals(that.streamId())
        && targetFileSizeBytes.equals(that.targetFileSizeBytes())
        && retainLastNumSnapshots.equals(that.retainLastNumSnapshots())
        && expireSnapshotsOlderThan.equals(that.expireSnapshotsOlderThan());
  }

  @Override
  public int hashCode() {
    // Objects.hash covers the same seven values that equals compares, so equal objects hash alike.
    return Objects.hash(type, action, isScheduled, streamId, targetFileSizeBytes, retainLastNumSnapshots, expireSnapshotsOlderThan);
  }

  static final class Builder extends DataLakeOptimizeJob.Data.Builder {
    private String type;
    private DataLakeOptimizeJob.Action action;
    /**
     * Boxed so that null means the value was never set, which autoBuild rejects; a primitive would
     * default to false and hide that.
     */
    private Boolean isScheduled;
    /**
     * The optional values start empty, so one that is never set builds as Optional.empty() rather
     * than null.
     */
    private Optional<String> streamId = Optional.empty();
    private Optional<Long> targetFileSizeBytes = Optional.empty();
    private Optional<Integer> retainLastNumSnapshots = Optional.empty();
    private Optional<Duration> expireSnapshotsOlderThan = Optional.empty();

    Builder() {
    }

    @Override
    public DataLakeOptimizeJob.Data.Builder type(String type) {
      // Required values reject null at once, while the optional setters below accept it.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public DataLakeOptimizeJob.Data.Builder action(DataLakeOptimizeJob.Action action) {
      if (action == null) {
        throw new NullPointerException("Null action");
      }
      this.action = action;
      return this;
    }

    @Override
    public DataLakeOptimizeJob.Data.Builder isScheduled(boolean isScheduled) {
      // Autoboxed into the Boolean field; after this call autoBuild accepts either true or false.
      this.isScheduled = isScheduled;
      return this;
    }

    @Override
    public DataLakeOptimizeJob.Data.Builder streamId(@Nullable String streamId) {
      // A null argument resets the value to empty, e.g. streamId("s1") followed by streamId(null)
      // leaves it empty.
      this.streamId = Optional.ofNullable(streamId);
      return this;
    }

    @Override
    public DataLakeOptimizeJob.Data.Builder targetFileSizeBytes(@Nullable Long targetFileSizeBytes) {
      this.targetFileSizeBytes = Optional.ofNullable(targetFileSizeBytes);
      return this;
    }

    @Override
    public DataLakeOptimizeJob.Data.Builder retainLastNumSnapshots(@Nullable Integer retainLastNumSnapshots) {
      this.retainLastNumSnapshots = Optional.ofNullable(retainLastNumSnapshots);
      return this;
    }

    @Override
    public DataLakeOptimizeJob.Data.Builder expireSnapshotsOlderThan(@Nullable Duration expireSnapshotsOlderThan) {
      this.expireSnapshotsOlderThan = Optional.ofNullable(expireSnapshotsOlderThan);
      return this;
    }

    @Override
    DataLakeOptimizeJob.Data autoBuild() {
      // One message names all three required values; the optional ones need no check because they
      // start empty.
      if (this.type == null || this.action == null || this.isScheduled == null) {
        throw new IllegalStateException("Missing required properties: type, action or isScheduled");
      }
      // The scheduled flag unboxes here, and the null check above ensures that cannot throw.
      return new AutoValue_DataLakeOptimizeJob_Data(this.type, this.action, this.isScheduled, this.streamId,
          this.targetFileSizeBytes, this.retainLastNumSnapshots, this.expireSnapshotsOlderThan);
    }
  }
}
