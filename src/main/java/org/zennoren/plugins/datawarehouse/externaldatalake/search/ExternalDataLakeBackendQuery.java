/*
 * Carries an optional type and a query string for a search on an external data lake, as an
 * AutoValue value read from JSON through create.
 */
package org.zennoren.plugins.datawarehouse.externaldatalake.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.engine.BackendQuery;

/**
 * The query string of a search on an external data lake.
 */
@AutoValue
public abstract class ExternalDataLakeBackendQuery implements BackendQuery {
    @JsonProperty("type")
    @Nullable
    @Override
    public abstract String type();

    @JsonProperty
    @Override
    public abstract String queryString();

    /**
     * Jackson builds instances through this method, reading "type" and "query_string".
     */
    @JsonCreator
    public static ExternalDataLakeBackendQuery create(@JsonProperty("type") @Nullable final String type,
                                                      @JsonProperty("query_string") final String queryString) {
        // The type may be null, but the generated class rejects a null query string.
        return new AutoValue_ExternalDataLakeBackendQuery(type, queryString);
    }
}
