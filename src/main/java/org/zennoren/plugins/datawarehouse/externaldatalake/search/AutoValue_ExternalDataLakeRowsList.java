/*
 * Immutable description of a row listing from an external data lake. It holds which lake and table
 * to read, which fields to return, the field filters and their operator, and paging through size,
 * page size and a search-after cursor. It also holds the common search settings such as time
 * range, query and streams. Values are made only through the nested Builder, whose autoBuild
 * checks that every required property was set, or through toBuilder, which copies an existing
 * value back into a Builder for edits. Accessors carry the JSON names used when the value is
 * serialized.
 */
package org.zennoren.plugins.datawarehouse.externaldatalake.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.datawarehouse.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

final class AutoValue_ExternalDataLakeRowsList extends ExternalDataLakeRowsList {

  private final String type;

  /**
   * The builder starts Optional-typed properties as Optional.empty() and wraps nullable setter
   * arguments, so a value built from a fresh builder holds an empty Optional here rather than
   * null.
   */
  private final Optional<String> name;

  /**
   * Unlike the required filters list, this is nullable, and equals and hashCode handle it
   * null-safely.
   */
  @Nullable
  private final Filter filter;

  private final List<UsedSearchFilter> filters;

  private final Optional<DerivedTimeRange> timerange;

  private final Optional<BackendQuery> query;

  private final Set<String> streams;

  @Nullable
  private final Set<String> streamCategories;

  @Nullable
  private final String id;

  private final List<String> fields;

  /**
   * Serialized under field_filters and required, so callers with no filters must pass an empty set
   * rather than null.
   */
  private final Set<RetrievalFilter> retrievalFieldFilters;

  private final RetrievalFilter.Operator filtersOperator;

  /**
   * Serialized under data_lake_id, while table appears under table_id, so JSON keys differ from
   * the Java names.
   */
  private final String dataLakeConnectionConfigurationId;

  private final String table;

  /**
   * Nullable cursor, compared null-safely and left null unless the builder was given one.
   */
  @Nullable
  private final SearchAfter searchAfter;

  /**
   * size and pageSize are primitives, so the builder cannot null-check them and records in bit
   * flags whether they were set.
   */
  private final int size;

  private final int pageSize;

  /**
   * Private, with Builder.autoBuild as its only caller, after the required properties have been
   * checked. Arguments are stored as given: collections are not copied, so later changes by
   * whoever supplied them show through.
   */
  private AutoValue_ExternalDataLakeRowsList(
      String type,
      Optional<String> name,
      @Nullable Filter filter,
      List<UsedSearchFilter> filters,
      Optional<DerivedTimeRange> timerange,
      Optional<BackendQuery> query,
      Set<String> streams,
      @Nullable Set<String> streamCategories,
      @Nullable String id,
      List<String> fields,
      Set<RetrievalFilter> retrievalFieldFilters,
      RetrievalFilter.Operator filtersOperator,
      String dataLakeConnectionConfigurationId,
      String table,
      @Nullable SearchAfter searchAfter,
      int size,
      int pageSize) {
    this.type = type;
    this.name = name;
    this.filter = filter;
    this.filters = filters;
    this.timerange = timerange;
    this.query = query;
    this.streams = streams;
    this.streamCategories = streamCategories;
    this.id = id;
    this.fields = fields;
    this.retrievalFieldFilters = retrievalFieldFilters;
    this.filtersOperator = filtersOperator;
    this.dataLakeConnectionConfigurationId = dataLakeConnectionConfigurationId;
    this.table = table;
    this.searchAfter = searchAfter;
    this.size = size;
    this.pageSize = pageSize;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty
  @Override
  public Optional<String> name() {
    return name;
  }

  @JsonProperty("filter")
  @Nullable
  @Override
  public Filter filter() {
    return filter;
  }

  @JsonProperty("filters")
  @Override
  public List<UsedSearchFilter> filters() {
    return filters;
  }

  @JsonProperty
  @Override
  public Optional<DerivedTimeRange> timerange() {
    return timerange;
  }

  @JsonProperty
  @Override
  public Optional<BackendQuery> query() {
    return query;
  }

  @JsonProperty
  @Override
  public Set<String> streams() {
    return streams;
  }

  @JsonProperty
  @Nullable
  @Override
  public Set<String> streamCategories() {
    return streamCategories;
  }

  @JsonProperty
  @Nullable
  @Override
  public String id() {
    return id;
  }

  @JsonProperty
  @Override
  public List<String> fields() {
    return fields;
  }

  @JsonProperty("field_filters")
  @Override
  public Set<RetrievalFilter> retrievalFieldFilters() {
    return retrievalFieldFilters;
  }

  @JsonProperty("filters_operator")
  @Override
  public RetrievalFilter.Operator filtersOperator() {
    return filtersOperator;
  }

  @JsonProperty("data_lake_id")
  @Override
  public String dataLakeConnectionConfigurationId() {
    return dataLakeConnectionConfigurationId;
  }

  @JsonProperty("table_id")
  @Override
  public String table() {
    return table;
  }

  @JsonProperty
  @Nullable
  @Override
  public SearchAfter searchAfter() {
    return searchAfter;
  }

  @JsonProperty
  @Override
  public int size() {
    return size;
  }

  @JsonProperty("page_size")
  @Override
  public int pageSize() {
    return pageSize;
  }

  @Override
  public String toString() {
    return "ExternalDataLakeRowsList{"
        + "type=" + type + ", "
        + "name=" + name + ", "
        + "filter=" + filter + ", "
        + "filters=" + filters + ", "
        + "timerange=" + timerange + ", "
        + "query=" + query + ", "
        + "streams=" + streams + ", "
        + "streamCategories=" + streamCategories + ", "
        + "id=" + id + ", "
        + "fields=" + fields + ", "
        + "retrievalFieldFilters=" + retrievalFieldFilters + ", "
        + "filtersOperator=" + filtersOperator + ", "
        + "dataLakeConnectionConfigurationId=" + dataLakeConnectionConfigurationId + ", "
        + "table=" + table + ", "
        + "searchAfter=" + searchAfter + ", "
        + "size=" + size + ", "
        + "pageSize=" + pageSize
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ExternalDataLakeRowsList and reads the other side through accessors, so equality
    // is by value across implementations; Optional properties compare by content, so two empty
    // names are equal.
    if (o instanceof ExternalDataLakeRowsList) {
      ExternalDataLakeRowsList that = (ExternalDataLakeRowsList) o;
      // Nullable properties get a null-safe check, and the rest are dereferenced directly because
      // autoBuild refuses to leave them null.
      return this.type.equals(that.type())
          && this.name.equals(that.name())
          && (this.filter == null ? that.filter() == null : this.filter.equals(that.filter()))
          && this.filters.equals(that.filters())
          && this.timerange.equals(that.timerange())
          && this.query.equals(that.query())
          && this.streams.equals(that.streams())
          && (this.streamCategories == null ? that.streamCategories() == null : this.streamCategories.equals(that.streamCategories()))
          && (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.fields.equals(that.fields())
          && this.retrievalFieldFilters.equals(that.retrievalFieldFilters())
          && this.filtersOperator.equals(that.filtersOperator())
          && this.dataLakeConnectionConfigurationId.equals(that.dataLakeConnectionConfigurationId())
          && this.table.equals(that.table())
          && (this.searchAfter == null ? that.searchAfter() == null : this.searchAfter.equals(that.searchAfter()))
          && this.size == that.size()
          && this.pageSize == that.pageSize();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes every property in the same order as equals by multiplying the running value by a
    // constant and XOR-ing in the next hash, with int overflow wrapping silently; null nullable
    // properties add 0, and the int size and pageSize are XOR-ed in directly.
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= (filter == null) ? 0 : this.filter.hashCode();
    h *= 1000003;
    h ^= this.filters.hashCode();
    h *= 1000003;
    h ^= this.timerange.hashCode();
    h *= 1000003;
    h ^= this.query.hashCode();
    h *= 1000003;
    h ^= this.streams.hashCode();
    h *= 1000003;
    h ^= (streamCategories == null) ? 0 : this.streamCategories.hashCode();
    h *= 1000003;
    h ^= (id == null) ? 0 : this.id.hashCode();
    h *= 1000003;
    h ^= this.fields.hashCode();
    h *= 1000003;
    h ^= this.retrievalFieldFilters.hashCode();
    h *= 1000003;
    h ^= this.filtersOperator.hashCode();
    h *= 1000003;
    h ^= this.dataLakeConnectionConfigurationId.hashCode();
    h *= 1000003;
    h ^= this.table.hashCode();
    h *= 1000003;
    h ^= (searchAfter == null) ? 0 : this.searchAfter.hashCode();
    h *= 1000003;
    h ^= this.size;
    h *= 1000003;
    h ^= this.pageSize;
    return h;
  }

  @Override
  public ExternalDataLakeRowsList.Builder toBuilder() {
    // Returns a builder preloaded with every property of this value, so a caller can change, for
    // example, only searchAfter and build a second value while this one stays unchanged.
    return new AutoValue_ExternalDataLakeRowsList.Builder(this);
  }

  /**
   * Collects properties through chained setters until autoBuild creates the value; each autoBuild
   * call reads the builder's current fields, so a builder can be changed and built again.
   */
  static final class Builder extends ExternalDataLakeRowsList.Builder {
    private String type;
    private Optional<String> name = Optional.empty();
    private Filter filter;
    private List<UsedSearchFilter> filters;
    private Optional<DerivedTimeRange> timerange = Optional.empty();
    private Optional<BackendQuery> query = Optional.empty();
    private Set<String> streams;
    private Set<String> streamCategories;
    private String id;
    private List<String> fields;
    private Set<RetrievalFilter> retrievalFieldFilters;
    private RetrievalFilter.Operator filtersOperator;
    private String dataLakeConnectionConfigurationId;
    private String table;
    private SearchAfter searchAfter;
    private int size;
    private int pageSize;
    /**
     * Bit 1 records that size was set and bit 2 that pageSize was set, so 3 means both.
     */
    private byte setFlags;
    Builder() {
    }
    /**
     * Copies every property from source, including the nullable ones and the Optionals as they
     * are, then marks size and pageSize as set, since a source value always holds both ints.
     */
    Builder(ExternalDataLakeRowsList source) {
      this.type = source.type();
      this.name = source.name();
      this.filter = source.filter();
      this.filters = source.filters();
      this.timerange = source.timerange();
      this.query = source.query();
      this.streams = source.streams();
      this.streamCategories = source.streamCategories();
      this.id = source.id();
      this.fields = source.fields();
      this.retrievalFieldFilters = source.retrievalFieldFilters();
      this.filtersOperator = source.filtersOperator();
      this.dataLakeConnectionConfigurationId = source.dataLakeConnectionConfigurationId();
      this.table = source.table();
      this.searchAfter = source.searchAfter();
      this.size = source.size();
      this.pageSize = source.pageSize();
      setFlags = 3;
    }
    @Override
    public ExternalDataLakeRowsList.Builder type(String type) {
      // Required setters reject null at once with a NullPointerException naming the property, so
      // the failure surfaces at the call site rather than later in autoBuild.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder name(@Nullable String name) {
      // A null name becomes Optional.empty(), so passing null clears a name that toBuilder copied
      // in.
      this.name = Optional.ofNullable(name);
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder filter(@Nullable Filter filter) {
      this.filter = filter;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder filters(List<UsedSearchFilter> filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder timerange(@Nullable DerivedTimeRange timerange) {
      this.timerange = Optional.ofNullable(timerange);
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder query(@Nullable BackendQuery query) {
      this.query = Optional.ofNullable(query);
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder streams(Set<String> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder streamCategories(@Nullable Set<String> streamCategories) {
      this.streamCategories = streamCategories;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    @Nullable
    String id() {
      // Lets code holding the builder read the id before building; it returns null if no id was
      // set.
      return id;
    }
    @Override
    public ExternalDataLakeRowsList.Builder fields(List<String> fields) {
      if (fields == null) {
        throw new NullPointerException("Null fields");
      }
      this.fields = fields;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters) {
      if (retrievalFieldFilters == null) {
        throw new NullPointerException("Null retrievalFieldFilters");
      }
      this.retrievalFieldFilters = retrievalFieldFilters;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder filtersOperator(RetrievalFilter.Operator filtersOperator) {
      if (filtersOperator == null) {
        throw new NullPointerException("Null filtersOperator");
      }
      this.filtersOperator = filtersOperator;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder dataLakeConnectionConfigurationId(String dataLakeConnectionConfigurationId) {
      if (dataLakeConnectionConfigurationId == null) {
        throw new NullPointerException("Null dataLakeConnectionConfigurationId");
      }
      this.dataLakeConnectionConfigurationId = dataLakeConnectionConfigurationId;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder table(String table) {
      if (table == null) {
        throw new NullPointerException("Null table");
      }
      this.table = table;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder searchAfter(@Nullable SearchAfter searchAfter) {
      this.searchAfter = searchAfter;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder size(int size) {
      this.size = size;
      // Setting size to 0 still counts as set: only the flag, not the value, tells autoBuild
      // whether size was supplied.
      setFlags |= 1;
      return this;
    }
    @Override
    public ExternalDataLakeRowsList.Builder pageSize(int pageSize) {
      this.pageSize = pageSize;
      setFlags |= 2;
      return this;
    }
    @Override
    ExternalDataLakeRowsList autoBuild() {
      // Fails if either flag bit is missing or any required reference is null; nullable and
      // Optional properties need nothing.
      if (setFlags != 3
          || this.type == null
          || this.filters == null
          || this.streams == null
          || this.fields == null
          || this.retrievalFieldFilters == null
          || this.filtersOperator == null
          || this.dataLakeConnectionConfigurationId == null
          || this.table == null) {
        // Names every missing property in one message, each after a space. For a builder with
        // everything set except pageSize, the exception reads "Missing required properties:
        // pageSize".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.filters == null) {
          missing.append(" filters");
        }
        if (this.streams == null) {
          missing.append(" streams");
        }
        if (this.fields == null) {
          missing.append(" fields");
        }
        if (this.retrievalFieldFilters == null) {
          missing.append(" retrievalFieldFilters");
        }
        if (this.filtersOperator == null) {
          missing.append(" filtersOperator");
        }
        if (this.dataLakeConnectionConfigurationId == null) {
          missing.append(" dataLakeConnectionConfigurationId");
        }
        if (this.table == null) {
          missing.append(" table");
        }
        // Unset primitives are detected from the flag bits and listed after the missing reference
        // properties.
        if ((setFlags & 1) == 0) {
          missing.append(" size");
        }
        if ((setFlags & 2) == 0) {
          missing.append(" pageSize");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Builder fields pass straight into the value, so the value shares the collection instances
      // the builder was given.
      return new AutoValue_ExternalDataLakeRowsList(
          this.type,
          this.name,
          this.filter,
          this.filters,
          this.timerange,
          this.query,
          this.streams,
          this.streamCategories,
          this.id,
          this.fields,
          this.retrievalFieldFilters,
          this.filtersOperator,
          this.dataLakeConnectionConfigurationId,
          this.table,
          this.searchAfter,
          this.size,
          this.pageSize);
    }
  }

}
