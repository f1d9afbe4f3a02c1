/*
 * Holds an immutable summary of one Sigma rule together with its event scheduling settings. Each
 * value is exposed through an accessor that also names its JSON key, and equals, hashCode and
 * toString all cover the same twenty-seven fields. Instances are made only through the nested
 * Builder: callers chain its setters, and build() checks that every required reference is non-null
 * and every primitive was explicitly set before calling the private constructor. toBuilder() seeds
 * a new Builder from an existing summary, so a copy can be changed field by field and rebuilt
 * without touching the original.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;

/**
 * equals accepts any SigmaRuleSummary and reads the other side only through its accessors, so an
 * instance of another subclass with the same values compares equal to this one.
 */
final class AutoValue_SigmaRuleSummary extends SigmaRuleSummary {

  /**
   * May be null; equals and hashCode treat a null id as a value of its own, so two summaries with
   * null ids can still be equal.
   */
  private final @Nullable String id;

  /**
   * The only value whose JSON key starts with an underscore; the accessor below maps it to _scope.
   */
  private final @Nullable String scope;

  private final String type;

  private final String title;

  private final String level;

  private final @Nullable String status;

  private final @Nullable DateTime lastRun;

  private final DateTime updatedAt;

  private final boolean enabled;

  /**
   * Required, and serialized under the key source rather than the field name.
   */
  private final String ruleSource;

  /**
   * May be null; it is stored as given, and only its JSON output passes through a converter.
   */
  private final @Nullable String remediationSteps;

  /**
   * When built through Builder this is always an ImmutableSet copied from the caller's set.
   * Duplicates are collapsed, and later changes to the caller's set do not reach it.
   */
  private final ImmutableSet<String> streams;

  private final ImmutableSet<String> streamCategories;

  private final ImmutableSet<String> notifications;

  /**
   * A bare number whose unit is held separately in searchWithinUnit. The same pairing applies to
   * executeEvery and executeEveryUnit.
   */
  private final long searchWithin;

  private final long executeEvery;

  private final String searchWithinUnit;

  private final String executeEveryUnit;

  /**
   * No code here ties this flag to cronExpression or cronTimezone: either can be null whatever the
   * flag says.
   */
  private final boolean useCronScheduling;

  private final @Nullable String cronExpression;

  private final @Nullable String cronTimezone;

  /**
   * Kept as the exact List passed to the builder, so equality and hashing depend on element order,
   * unlike the three sets above.
   */
  private final List<UsedSearchFilter> filters;

  private final String eventDefinitionId;

  private final String query;

  private final boolean isHuntingQuery;

  private final boolean useEventDefinitionReplay;

  private final @Nullable String eventProcedureId;

  /**
   * Private, so Builder.build() is the only caller. It stores every argument as given and checks
   * nothing itself, relying on build() to have rejected missing required values.
   */
  private AutoValue_SigmaRuleSummary(
      @Nullable String id,
      @Nullable String scope,
      String type,
      String title,
      String level,
      @Nullable String status,
      @Nullable DateTime lastRun,
      DateTime updatedAt,
      boolean enabled,
      String ruleSource,
      @Nullable String remediationSteps,
      ImmutableSet<String> streams,
      ImmutableSet<String> streamCategories,
      ImmutableSet<String> notifications,
      long searchWithin,
      long executeEvery,
      String searchWithinUnit,
      String executeEveryUnit,
      boolean useCronScheduling,
      @Nullable String cronExpression,
      @Nullable String cronTimezone,
      List<UsedSearchFilter> filters,
      String eventDefinitionId,
      String query,
      boolean isHuntingQuery,
      boolean useEventDefinitionReplay,
      @Nullable String eventProcedureId) {
    this.id = id;
    this.scope = scope;
    this.type = type;
    this.title = title;
    this.level = level;
    this.status = status;
    this.lastRun = lastRun;
    this.updatedAt = updatedAt;
    this.enabled = enabled;
    this.ruleSource = ruleSource;
    this.remediationSteps = remediationSteps;
    this.streams = streams;
    this.streamCategories = streamCategories;
    this.notifications = notifications;
    this.searchWithin = searchWithin;
    this.executeEvery = executeEvery;
    this.searchWithinUnit = searchWithinUnit;
    this.executeEveryUnit = executeEveryUnit;
    this.useCronScheduling = useCronScheduling;
    this.cronExpression = cronExpression;
    this.cronTimezone = cronTimezone;
    this.filters = filters;
    this.eventDefinitionId = eventDefinitionId;
    this.query = query;
    this.isHuntingQuery = isHuntingQuery;
    this.useEventDefinitionReplay = useEventDefinitionReplay;
    this.eventProcedureId = eventProcedureId;
  }

  @JsonProperty(value="id")
  @Nullable
  @Override
  public String id() {
    return id;
  }

  /**
   * Accessor for scope, which JSON writes under the key _scope.
   */
  @JsonProperty(value="_scope")
  @Nullable
  @Override
  public String scope() {
    return scope;
  }

  @JsonProperty(value="type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value="title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(value="level")
  @Override
  public String level() {
    return level;
  }

  @JsonProperty(value="status")
  @Nullable
  @Override
  public String status() {
    return status;
  }

  @JsonProperty(value="last_run")
  @Nullable
  @Override
  public DateTime lastRun() {
    return lastRun;
  }

  @JsonProperty(value="updated_at")
  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @JsonProperty(value="enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  /**
   * Accessor named ruleSource but mapped to the JSON key source; renaming either side changes the
   * wire format.
   */
  @JsonProperty(value="source")
  @Override
  public String ruleSource() {
    return ruleSource;
  }

  /**
   * The converter applies only while serializing. The accessor still returns the stored text
   * unchanged, and so do equals, hashCode and toString.
   */
  @JsonProperty(value="remediation_steps")
  @JsonSerialize(converter = HTMLSanitizerConverter.class)
  @Nullable
  @Override
  public String remediationSteps() {
    return remediationSteps;
  }

  @JsonProperty(value="streams")
  @Override
  public ImmutableSet<String> streams() {
    return streams;
  }

  @JsonProperty(value="stream_categories")
  @Override
  public ImmutableSet<String> streamCategories() {
    return streamCategories;
  }

  @JsonProperty(value="notifications")
  @Override
  public ImmutableSet<String> notifications() {
    return notifications;
  }

  @JsonProperty(value="search_within")
  @Override
  public long searchWithin() {
    return searchWithin;
  }

  @JsonProperty(value="execute_every")
  @Override
  public long executeEvery() {
    return executeEvery;
  }

  @JsonProperty(value="search_within_unit")
  @Override
  public String searchWithinUnit() {
    return searchWithinUnit;
  }

  @JsonProperty(value="execute_every_unit")
  @Override
  public String executeEveryUnit() {
    return executeEveryUnit;
  }

  @JsonProperty(value="use_cron_scheduling")
  @Override
  public boolean useCronScheduling() {
    return useCronScheduling;
  }

  @JsonProperty(value="cron_expression")
  @Nullable
  @Override
  public String cronExpression() {
    return cronExpression;
  }

  @JsonProperty(value="cron_timezone")
  @Nullable
  @Override
  public String cronTimezone() {
    return cronTimezone;
  }

  /**
   * Returns the stored list itself, not a copy.
   */
  @JsonProperty(value="filters")
  @Override
  public List<UsedSearchFilter> filters() {
    return filters;
  }

  @JsonProperty(value="event_definition_id")
  @Override
  public String eventDefinitionId() {
    return eventDefinitionId;
  }

  @JsonProperty(value="query")
  @Override
  public String query() {
    return query;
  }

  @JsonProperty(value="is_hunting_query")
  @Override
  public boolean isHuntingQuery() {
    return isHuntingQuery;
  }

  @JsonProperty(value="use_event_definition_replay")
  @Override
  public boolean useEventDefinitionReplay() {
    return useEventDefinitionReplay;
  }

  @JsonProperty(value="event_procedure_id")
  @Nullable
  @Override
  public String eventProcedureId() {
    return eventProcedureId;
  }

  /**
   * Prints every field in declaration order and writes nulls as the word null. Free-text values
   * such as query and remediationSteps appear verbatim, so the result can be long.
   */
  @Override
  public String toString() {
    return "SigmaRuleSummary{"
        + "id=" + id + ", "
        + "scope=" + scope + ", "
        + "type=" + type + ", "
        + "title=" + title + ", "
        + "level=" + level + ", "
        + "status=" + status + ", "
        + "lastRun=" + lastRun + ", "
        + "updatedAt=" + updatedAt + ", "
        + "enabled=" + enabled + ", "
        + "ruleSource=" + ruleSource + ", "
        + "remediationSteps=" + remediationSteps + ", "
        + "streams=" + streams + ", "
        + "streamCategories=" + streamCategories + ", "
        + "notifications=" + notifications + ", "
        + "searchWithin=" + searchWithin + ", "
        + "executeEvery=" + executeEvery + ", "
        + "searchWithinUnit=" + searchWithinUnit + ", "
        + "executeEveryUnit=" + executeEveryUnit + ", "
        + "useCronScheduling=" + useCronScheduling + ", "
        + "cronExpression=" + cronExpression + ", "
        + "cronTimezone=" + cronTimezone + ", "
        + "filters=" + filters + ", "
        + "eventDefinitionId=" + eventDefinitionId + ", "
        + "query=" + query + ", "
        + "isHuntingQuery=" + isHuntingQuery + ", "
        + "useEventDefinitionReplay=" + useEventDefinitionReplay + ", "
        + "eventProcedureId=" + eventProcedureId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    // Identity shortcut that skips all twenty-seven comparisons when an instance is compared with
    // itself.
    if (o == this) {
      return true;
    }
    // instanceof is false for null, so equals(null) falls through to return false without any
    // dereference.
    if (o instanceof SigmaRuleSummary) {
      SigmaRuleSummary that = (SigmaRuleSummary) o;
      // Nullable fields are compared null-safely, while required references are dereferenced
      // directly because build() never lets them be null. Sets compare by content in any order,
      // filters compares element by element in order, and primitives use ==.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && (this.scope == null ? that.scope() == null : this.scope.equals(that.scope()))
          && this.type.equals(that.type())
          && this.title.equals(that.title())
          && this.level.equals(that.level())
          && (this.status == null ? that.status() == null : this.status.equals(that.status()))
          && (this.lastRun == null ? that.lastRun() == null : this.lastRun.equals(that.lastRun()))
          && this.updatedAt.equals(that.updatedAt())
          && this.enabled == that.enabled()
          && this.ruleSource.equals(that.ruleSource())
          && (this.remediationSteps == null ? that.remediationSteps() == null : this.remediationSteps.equals(that.remediationSteps()))
          && this.streams.equals(that.streams())
          && this.streamCategories.equals(that.streamCategories())
          && this.notifications.equals(that.notifications())
          && this.searchWithin == that.searchWithin()
          && this.executeEvery == that.executeEvery()
          && this.searchWithinUnit.equals(that.searchWithinUnit())
          && this.executeEveryUnit.equals(that.executeEveryUnit())
          && this.useCronScheduling == that.useCronScheduling()
          && (this.cronExpression == null ? that.cronExpression() == null : this.cronExpression.equals(that.cronExpression()))
          && (this.cronTimezone == null ? that.cronTimezone() == null : this.cronTimezone.equals(that.cronTimezone()))
          && this.filters.equals(that.filters())
          && this.eventDefinitionId.equals(that.eventDefinitionId())
          && this.query.equals(that.query())
          && this.isHuntingQuery == that.isHuntingQuery()
          && this.useEventDefinitionReplay == that.useEventDefinitionReplay()
          && (this.eventProcedureId == null ? that.eventProcedureId() == null : this.eventProcedureId.equals(that.eventProcedureId()));
    }
    return false;
  }

  /**
   * Starts at 1, and for each field in equals order multiplies by 1000003 and XORs in that field's
   * hash, with null mapped to 0. The int arithmetic wraps on overflow, which only scrambles the
   * bits further, and equal summaries always produce equal hashes because both methods read the
   * same fields.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= (scope == null) ? 0 : scope.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= level.hashCode();
    h$ *= 1000003;
    h$ ^= (status == null) ? 0 : status.hashCode();
    h$ *= 1000003;
    h$ ^= (lastRun == null) ? 0 : lastRun.hashCode();
    h$ *= 1000003;
    h$ ^= updatedAt.hashCode();
    h$ *= 1000003;
    // Booleans map to 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= ruleSource.hashCode();
    h$ *= 1000003;
    h$ ^= (remediationSteps == null) ? 0 : remediationSteps.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= streamCategories.hashCode();
    h$ *= 1000003;
    h$ ^= notifications.hashCode();
    h$ *= 1000003;
    // Folds the long into an int by XORing its high and low halves, as Long.hashCode does. For
    // example, 5 gives 5, and 2^32 gives 1 because the upper-half 1 lands on a zero low half.
    h$ ^= (int) ((searchWithin >>> 32) ^ searchWithin);
    h$ *= 1000003;
    h$ ^= (int) ((executeEvery >>> 32) ^ executeEvery);
    h$ *= 1000003;
    h$ ^= searchWithinUnit.hashCode();
    h$ *= 1000003;
    h$ ^= executeEveryUnit.hashCode();
    h$ *= 1000003;
    h$ ^= useCronScheduling ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (cronExpression == null) ? 0 : cronExpression.hashCode();
    h$ *= 1000003;
    h$ ^= (cronTimezone == null) ? 0 : cronTimezone.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    h$ *= 1000003;
    h$ ^= eventDefinitionId.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    h$ *= 1000003;
    h$ ^= isHuntingQuery ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= useEventDefinitionReplay ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (eventProcedureId == null) ? 0 : eventProcedureId.hashCode();
    return h$;
  }

  /**
   * Returns a fresh Builder preloaded with all of this summary's values and all six primitive
   * flags already marked as set. Calling build() on it straight away yields an equal summary, and
   * changing the builder never alters this instance.
   */
  @Override
  public SigmaRuleSummary.Builder toBuilder() {
    return new AutoValue_SigmaRuleSummary.Builder(this);
  }

  /**
   * Mutable and not reset by build(). Reference fields start as null, and build() treats a null
   * required field as missing.
   */
  static final class Builder extends SigmaRuleSummary.Builder {
    private String id;
    private String scope;
    private String type;
    private String title;
    private String level;
    private String status;
    private DateTime lastRun;
    private DateTime updatedAt;
    private boolean enabled;
    private String ruleSource;
    private String remediationSteps;
    private ImmutableSet<String> streams;
    private ImmutableSet<String> streamCategories;
    private ImmutableSet<String> notifications;
    private long searchWithin;
    private long executeEvery;
    private String searchWithinUnit;
    private String executeEveryUnit;
    private boolean useCronScheduling;
    private String cronExpression;
    private String cronTimezone;
    private List<UsedSearchFilter> filters;
    private String eventDefinitionId;
    private String query;
    private boolean isHuntingQuery;
    private boolean useEventDefinitionReplay;
    private String eventProcedureId;
    /**
     * Primitives cannot signal absence with null, so each gets a bit here: 1 enabled, 2
     * searchWithin, 4 executeEvery, 8 useCronScheduling, 16 isHuntingQuery, 32
     * useEventDefinitionReplay. All six set makes 63.
     */
    private byte set$0;
    /**
     * Starts with every field unset and set$0 at 0. Calling build() before any setter reports
     * every required name.
     */
    Builder() {
    }
    /**
     * Reads through accessors, so any SigmaRuleSummary can be the source. The three sets are
     * reused as they are, and the filters list is shared by reference rather than copied.
     */
    Builder(SigmaRuleSummary source) {
      this.id = source.id();
      this.scope = source.scope();
      this.type = source.type();
      this.title = source.title();
      this.level = source.level();
      this.status = source.status();
      this.lastRun = source.lastRun();
      this.updatedAt = source.updatedAt();
      this.enabled = source.enabled();
      this.ruleSource = source.ruleSource();
      this.remediationSteps = source.remediationSteps();
      this.streams = source.streams();
      this.streamCategories = source.streamCategories();
      this.notifications = source.notifications();
      this.searchWithin = source.searchWithin();
      this.executeEvery = source.executeEvery();
      this.searchWithinUnit = source.searchWithinUnit();
      this.executeEveryUnit = source.executeEveryUnit();
      this.useCronScheduling = source.useCronScheduling();
      this.cronExpression = source.cronExpression();
      this.cronTimezone = source.cronTimezone();
      this.filters = source.filters();
      this.eventDefinitionId = source.eventDefinitionId();
      this.query = source.query();
      this.isHuntingQuery = source.isHuntingQuery();
      this.useEventDefinitionReplay = source.useEventDefinitionReplay();
      this.eventProcedureId = source.eventProcedureId();
      // 0x3f is 63, every primitive bit at once, because each primitive was just taken from a
      // complete source. This matches the exact test in build().
      set$0 = (byte) 0x3f;
    }
    /**
     * Optional value: null is accepted and simply clears any earlier id. The other unchecked
     * setters behave the same way.
     */
    @Override
    public SigmaRuleSummary.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder scope(String scope) {
      this.scope = scope;
      return this;
    }
    /**
     * Required setters reject null at once with a NullPointerException naming the field. The
     * failure therefore points at the offending call instead of surfacing later in build().
     */
    @Override
    public SigmaRuleSummary.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder level(String level) {
      if (level == null) {
        throw new NullPointerException("Null level");
      }
      this.level = level;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder status(String status) {
      this.status = status;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder lastRun(DateTime lastRun) {
      this.lastRun = lastRun;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }
    /**
     * Records bit 1 even when the value is false, so an explicit false counts as set while an
     * untouched field does not.
     */
    @Override
    public SigmaRuleSummary.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder ruleSource(String ruleSource) {
      if (ruleSource == null) {
        throw new NullPointerException("Null ruleSource");
      }
      this.ruleSource = ruleSource;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder remediationSteps(String remediationSteps) {
      this.remediationSteps = remediationSteps;
      return this;
    }
    /**
     * ImmutableSet.copyOf throws NullPointerException for a null set or a null element, so these
     * three setters reject null without an explicit check.
     */
    @Override
    public SigmaRuleSummary.Builder streams(Set<String> streams) {
      this.streams = ImmutableSet.copyOf(streams);
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder streamCategories(Set<String> streamCategories) {
      this.streamCategories = ImmutableSet.copyOf(streamCategories);
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder notifications(Set<String> notifications) {
      this.notifications = ImmutableSet.copyOf(notifications);
      return this;
    }
    /**
     * Any long is accepted here, including zero or a negative number; only the fact that it was
     * set is tracked.
     */
    @Override
    public SigmaRuleSummary.Builder searchWithin(long searchWithin) {
      this.searchWithin = searchWithin;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder executeEvery(long executeEvery) {
      this.executeEvery = executeEvery;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder searchWithinUnit(String searchWithinUnit) {
      if (searchWithinUnit == null) {
        throw new NullPointerException("Null searchWithinUnit");
      }
      this.searchWithinUnit = searchWithinUnit;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder executeEveryUnit(String executeEveryUnit) {
      if (executeEveryUnit == null) {
        throw new NullPointerException("Null executeEveryUnit");
      }
      this.executeEveryUnit = executeEveryUnit;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder useCronScheduling(boolean useCronScheduling) {
      this.useCronScheduling = useCronScheduling;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder cronExpression(String cronExpression) {
      this.cronExpression = cronExpression;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder cronTimezone(String cronTimezone) {
      this.cronTimezone = cronTimezone;
      return this;
    }
    /**
     * Rejects a null list but keeps the given list itself, so the built summary sees later changes
     * made through that reference.
     */
    @Override
    public SigmaRuleSummary.Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder eventDefinitionId(String eventDefinitionId) {
      if (eventDefinitionId == null) {
        throw new NullPointerException("Null eventDefinitionId");
      }
      this.eventDefinitionId = eventDefinitionId;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder query(String query) {
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder isHuntingQuery(boolean isHuntingQuery) {
      this.isHuntingQuery = isHuntingQuery;
      set$0 |= (byte) 16;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder useEventDefinitionReplay(boolean useEventDefinitionReplay) {
      this.useEventDefinitionReplay = useEventDefinitionReplay;
      set$0 |= (byte) 32;
      return this;
    }
    @Override
    public SigmaRuleSummary.Builder eventProcedureId(String eventProcedureId) {
      this.eventProcedureId = eventProcedureId;
      return this;
    }
    /**
     * Uses a single combined test as the normal path, so the missing-name message is assembled
     * only when something is absent. Optional fields such as id, status, lastRun, cronExpression
     * and eventProcedureId may stay null.
     */
    @Override
    public SigmaRuleSummary build() {
      if (set$0 != 63
          || this.type == null
          || this.title == null
          || this.level == null
          || this.updatedAt == null
          || this.ruleSource == null
          || this.streams == null
          || this.streamCategories == null
          || this.notifications == null
          || this.searchWithinUnit == null
          || this.executeEveryUnit == null
          || this.filters == null
          || this.eventDefinitionId == null
          || this.query == null) {
        // Collects every missing name, not just the first, in field order. For example, with only
        // enabled and searchWithin set (set$0 = 3) and query null, the message reads: Missing
        // required properties: executeEvery useCronScheduling query isHuntingQuery
        // useEventDefinitionReplay.
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.level == null) {
          missing.append(" level");
        }
        if (this.updatedAt == null) {
          missing.append(" updatedAt");
        }
        // A zero bit means the setter was never called; the field's false or 0 default is not
        // accepted as a value.
        if ((set$0 & 1) == 0) {
          missing.append(" enabled");
        }
        if (this.ruleSource == null) {
          missing.append(" ruleSource");
        }
        if (this.streams == null) {
          missing.append(" streams");
        }
        if (this.streamCategories == null) {
          missing.append(" streamCategories");
        }
        if (this.notifications == null) {
          missing.append(" notifications");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" searchWithin");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" executeEvery");
        }
        if (this.searchWithinUnit == null) {
          missing.append(" searchWithinUnit");
        }
        if (this.executeEveryUnit == null) {
          missing.append(" executeEveryUnit");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" useCronScheduling");
        }
        if (this.filters == null) {
          missing.append(" filters");
        }
        if (this.eventDefinitionId == null) {
          missing.append(" eventDefinitionId");
        }
        if (this.query == null) {
          missing.append(" query");
        }
        if ((set$0 & 16) == 0) {
          missing.append(" isHuntingQuery");
        }
        if ((set$0 & 32) == 0) {
          missing.append(" useEventDefinitionReplay");
        }
        // Each appended name starts with a space, so the concatenation reads as a space-separated
        // list after the colon.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its state afterwards: calling build() again returns another equal
      // instance, and further setter calls affect only later builds, although the filters list
      // stays shared.
      return new AutoValue_SigmaRuleSummary(
          this.id,
          this.scope,
          this.type,
          this.title,
          this.level,
          this.status,
          this.lastRun,
          this.updatedAt,
          this.enabled,
          this.ruleSource,
          this.remediationSteps,
          this.streams,
          this.streamCategories,
          this.notifications,
          this.searchWithin,
          this.executeEvery,
          this.searchWithinUnit,
          this.executeEveryUnit,
          this.useCronScheduling,
          this.cronExpression,
          this.cronTimezone,
          this.filters,
          this.eventDefinitionId,
          this.query,
          this.isHuntingQuery,
          this.useEventDefinitionReplay,
          this.eventProcedureId);
    }
  }

}
