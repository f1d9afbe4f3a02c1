/*
 * Declares how report configurations are stored and read: saving with or without an owner,
 * updating or deleting with or without a search user, loading one by id, listing all, and finding
 * a report's owner.
 */
package org.zennoren.plugins.report.api;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.plugin.database.users.User;

/**
 * Stores the report configurations.
 */
public interface ReportService {
    /** Stores a new report and makes the user its owner. */
    ReportConfiguration save(ReportConfiguration configuration, User owner);

    ReportConfiguration update(SearchUser searchUser, ReportConfiguration configuration);

    ReportConfiguration save(ReportConfiguration configuration);

    int delete(SearchUser searchUser, String id);

    int delete(String id);

    ReportConfiguration load(String id);

    Optional<User> getOwner(String reportId);

    List<ReportConfiguration> list();
}
