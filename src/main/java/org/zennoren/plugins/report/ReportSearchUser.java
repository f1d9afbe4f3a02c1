package org.zennoren.plugins.report;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.function.Supplier;

import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;
import org.graylog2.streams.StreamService;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * The user a report is generated as, outside of any request: the user's permissions are those the
 * signed-in Shiro subject of the report's web session holds.
 */
public class ReportSearchUser extends SearchUser {
    private final Subject subject;

    public ReportSearchUser(User user, Subject subject, Supplier<Set<String>> allStreamIds) {
        super(user, allStreamIds);
        this.subject = subject;
    }

    @Override
    public boolean isPermitted(String permission) {
        return subject.isPermitted(permission);
    }

    /** Makes the search user of a user and its subject, knowing the host's streams. */
    public static class Factory {
        private final StreamService streamService;

        @Inject
        public Factory(StreamService streamService) {
            this.streamService = streamService;
        }

        public ReportSearchUser create(User user, Subject subject) {
            return new ReportSearchUser(user, subject, streamService::loadAllIds);
        }
    }
}
