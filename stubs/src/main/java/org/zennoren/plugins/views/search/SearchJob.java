// Host stand-in: one run of a search for a user on this node, collecting the errors raised while it runs.
package org.zennoren.plugins.views.search;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.jobs.SearchJobIdentifier;

/**
 * Errors go into a concurrent set, so threads may add them; getErrors returns an unmodifiable
 * snapshot.
 */
public class SearchJob {
    private final String id;
    private final Search search;
    private final String owner;
    private final String executingNodeId;
    private final Set<SearchError> errors = ConcurrentHashMap.newKeySet();

    public SearchJob(String id, Search search, String owner, String executingNodeId) {
        this.id = id;
        this.search = search;
        this.owner = owner;
        this.executingNodeId = executingNodeId;
    }

    public SearchJobIdentifier getSearchJobIdentifier() {
        return new SearchJobIdentifier(id, search.id(), owner, executingNodeId);
    }

    public void addError(SearchError error) {
        errors.add(error);
    }

    public Set<SearchError> getErrors() {
        return Set.copyOf(errors);
    }
}
