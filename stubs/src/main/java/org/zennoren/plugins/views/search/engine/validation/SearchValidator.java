// Host stand-in: checks a search before the host runs it.
package org.zennoren.plugins.views.search.engine.validation;

import java.util.Set;

import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;

public interface SearchValidator {
    Set<SearchError> validate(Search search, SearchUser searchUser);
}
