/*
 * Describes a search type that lists rows of one table of an external data lake: the fields to
 * return, field filters with the operator that joins them, search filters, streams, time range, a
 * search-after position and the sizes. Jackson reads it through the Builder, whose create sets the
 * type to NAME. build then gives the search a random UUID id when none was set.
 */
package org.zennoren.plugins.datawarehouse.externaldatalake.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.zennoren.plugins.datawarehouse.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

/**
 * A search type listing rows of a table of an external data lake: the fields to show, filters on
 * field values, and the page asked for.
 */
@AutoValue
@JsonTypeName(ExternalDataLakeRowsList.NAME)
@JsonDeserialize(builder = ExternalDataLakeRowsList.Builder.class)
public abstract class ExternalDataLakeRowsList implements SearchType {
    /**
     * Used both as the Jackson type name and as the type that Builder.create presets.
     */
    public static final String NAME = "external-data-lake-rows";

    @JsonProperty("type")
    @Override
    public abstract String type();

    @JsonProperty
    public abstract Optional<String> name();

    @JsonProperty("filter")
    @Nullable
    public abstract Filter filter();

    @JsonProperty("filters")
    public abstract List<UsedSearchFilter> filters();

    /**
     * Empty when no time range was given; the builder setter takes null for this.
     */
    @JsonProperty
    @Override
    public abstract Optional<DerivedTimeRange> timerange();

    @JsonProperty
    public abstract Optional<BackendQuery> query();

    @JsonProperty
    public abstract Set<String> streams();

    @JsonProperty
    @Nullable
    public abstract Set<String> streamCategories();

    @JsonProperty
    @Nullable
    @Override
    public abstract String id();

    @JsonProperty
    public abstract List<String> fields();

    /**
     * The JSON names differ from the method names: "field_filters", "filters_operator",
     * "data_lake_id" and "table_id".
     */
    @JsonProperty("field_filters")
    public abstract Set<RetrievalFilter> retrievalFieldFilters();

    @JsonProperty("filters_operator")
    public abstract RetrievalFilter.Operator filtersOperator();

    @JsonProperty("data_lake_id")
    public abstract String dataLakeConnectionConfigurationId();

    @JsonProperty("table_id")
    public abstract String table();

    /**
     * Null when no search-after position was given.
     */
    @JsonProperty
    @Nullable
    public abstract SearchAfter searchAfter();

    /**
     * size and pageSize are primitives with no default, so build fails when either of them was not
     * set.
     */
    @JsonProperty
    public abstract int size();

    @JsonProperty("page_size")
    public abstract int pageSize();

    /**
     * A copy can be changed and rebuilt; because its id is already set, build keeps that id.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * With an empty prefix, Jackson matches JSON properties to setters of the same name and
     * finishes with build(), so ids are filled in for JSON input too.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public abstract static class Builder {
        /** A builder of this search type, its type already set to {@link #NAME}. */
        @JsonCreator
        public static Builder create() {
            // Because this is the JsonCreator, the type is NAME even when the JSON leaves it out;
            // a "type" in the JSON overrides it.
            return new AutoValue_ExternalDataLakeRowsList.Builder().type(NAME);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty
        public abstract Builder name(@Nullable String name);

        @JsonProperty("filter")
        public abstract Builder filter(@Nullable Filter filter);

        @JsonProperty("filters")
        public abstract Builder filters(List<UsedSearchFilter> filters);

        @JsonProperty
        public abstract Builder timerange(@Nullable DerivedTimeRange timerange);

        @JsonProperty
        public abstract Builder query(@Nullable BackendQuery query);

        @JsonProperty
        public abstract Builder streams(Set<String> streams);

        @JsonProperty
        public abstract Builder streamCategories(@Nullable Set<String> streamCategories);

        @JsonProperty
        public abstract Builder id(@Nullable String id);

        /**
         * Lets build see whether an id was set; it returns null while none is set.
         */
        @Nullable
        abstract String id();

        @JsonProperty
        public abstract Builder fields(List<String> fields);

        @JsonProperty("field_filters")
        public abstract Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters);

        @JsonProperty("filters_operator")
        public abstract Builder filtersOperator(RetrievalFilter.Operator filtersOperator);

        @JsonProperty("data_lake_id")
        public abstract Builder dataLakeConnectionConfigurationId(String dataLakeConnectionConfigurationId);

        @JsonProperty("table_id")
        public abstract Builder table(String table);

        @JsonProperty
        public abstract Builder searchAfter(@Nullable SearchAfter searchAfter);

        @JsonProperty
        public abstract Builder size(int size);

        @JsonProperty("page_size")
        public abstract Builder pageSize(int pageSize);

        abstract ExternalDataLakeRowsList autoBuild();

        /** Builds the search type, with a random id where none was set. */
        public ExternalDataLakeRowsList build() {
            // A missing id is filled in only here, so a set id, including one from JSON or
            // toBuilder, is never replaced.
            if (id() == null) {
                id(UUID.randomUUID().toString());
            }
            // The generated build fails when any required property was not set, such as fields,
            // streams, filters, the operator, the data lake id or the table.
            return autoBuild();
        }
    }
}
