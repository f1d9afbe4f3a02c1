// Host stand-in: the search jobs running on this node.
package org.zennoren.plugins.views.search.db;

import org.zennoren.plugins.views.search.permissions.SearchUser;

public interface SearchJobService {
    /** Stops the running job with the given id if the user may see it. */
    void cancel(String jobId, SearchUser searchUser);
}
