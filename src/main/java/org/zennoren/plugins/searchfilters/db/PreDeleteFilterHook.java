package org.zennoren.plugins.searchfilters.db;

import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * Runs before a search filter is deleted by a user; throwing stops the delete.
 */
public interface PreDeleteFilterHook {
    void preDelete(SearchFilter searchFilter, SearchUser searchUser);
}
