/*
 * A search validator that rejects event-list search types which SecurityEventAugmentation reports
 * as using extended capabilities. Each such search type yields one SearchTypeError with the same
 * message, and validating a whole search merges the errors from all its queries into one set. An
 * empty set means nothing was rejected.
 */
package org.zennoren.plugins.securityapp.events.searchtype;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.engine.validation.SearchValidator;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.errors.SearchTypeError;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.events.EventList;

public class SecurityEventPermissionsValidator implements SearchValidator {
    @Override
    public Set<SearchError> validate(Search search, org.zennoren.plugins.views.search.permissions.SearchUser searchUser) {
        // Applies the per-query check to each query and flattens the results into one set.
        return search.queries()
                .stream()
                .flatMap(query -> validate(query, searchUser).stream())
                .collect(Collectors.toSet());
    }

    public Set<SearchError> validate(Query query, org.zennoren.plugins.views.search.permissions.SearchUser searchUser) {
        // Search types that are not an EventList are dropped before the cast, so the cast cannot
        // fail.
        return query.searchTypes().stream()
                .filter(x -> (x instanceof EventList))
                .map(searchType -> ((EventList) searchType))
                .filter(SecurityEventAugmentation::usesExtendedCapabilities)
                .map(searchType -> new SearchTypeError(
                        query,
                        searchType.id(),
                        "User is not permitted to read security events."
                ))
                .collect(Collectors.toSet());
    }
}
