// Host stand-in: the search validator the data lake registers: checks each query that holds data lake search types.
package org.zennoren.plugins.views.search.engine.validation;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;

public abstract class DataLakeSearchValidator implements SearchValidator {
    /** The type names of the data lake search types: the Iceberg rows and external data lake rows lists. */
    public static final Set<String> DATA_LAKE_SEARCH_TYPES = Set.of("iceberg-rows", "external-data-lake-rows");

    /** The errors of all queries of the search. */
    @Override
    public Set<SearchError> validate(Search search, SearchUser searchUser) {
        return search.queries().stream()
                .flatMap(query -> validate(query, searchUser).stream())
                .collect(Collectors.toSet());
    }

    public abstract Set<SearchError> validate(Query query, SearchUser searchUser);

    /** Whether one of the query's search types is a data lake search type. */
    protected boolean containsDataLakeSearchElements(Query query) {
        return query.searchTypes().stream().map(SearchType::type).filter(Objects::nonNull).anyMatch(DATA_LAKE_SEARCH_TYPES::contains);
    }
}
