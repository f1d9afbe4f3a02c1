// Host stand-in: the user a search or view request runs as, with the user's permissions.
package org.zennoren.plugins.views.search.permissions;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.shiro.authz.permission.WildcardPermission;
import org.graylog2.plugin.database.users.User;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewSummaryDTO;

public class SearchUser {
    private final User user;
    private final Supplier<Set<String>> allStreamIds;

    /** A search user that knows of no streams. */
    public SearchUser(User user) {
        this(user, Set::of);
    }

    public SearchUser(User user, Supplier<Set<String>> allStreamIds) {
        this.user = user;
        this.allStreamIds = allStreamIds;
    }

    /** The streams the user may read ("streams:read:<id>"). */
    public Streams streams() {
        return () -> allStreamIds.get().stream().filter(id -> isPermitted("streams:read:" + id)).collect(Collectors.toSet());
    }

    public interface Streams {
        Set<String> loadAllStreams();
    }

    public User getUser() {
        return user;
    }

    public String username() {
        return user.getName();
    }

    public boolean isPermitted(String permission) {
        final WildcardPermission asked = new WildcardPermission(permission);
        return user.getPermissions().stream().anyMatch(held -> new WildcardPermission(held).implies(asked));
    }

    /** The owner reads a view, and so does a user holding "view:read:<id>". */
    public boolean canReadView(ViewSummaryDTO view) {
        return username().equals(view.owner()) || isPermitted("view:read:" + view.id());
    }

    /** The owner reads a view, and so does a user holding "view:read:<id>", or for a dashboard "dashboards:read:<id>". */
    public boolean canReadView(ViewDTO view) {
        return view.owner().map(username()::equals).orElse(false) || isPermitted("view:read:" + view.id())
                || (view.type() == ViewDTO.Type.DASHBOARD && isPermitted("dashboards:read:" + view.id()));
    }
}
