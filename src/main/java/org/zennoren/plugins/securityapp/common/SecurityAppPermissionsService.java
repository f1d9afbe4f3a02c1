/*
 * Lists the users and teams a caller may pick for assignment. Users come from the user service and
 * are filtered by a permission check on each one. Teams come from the teams service and are
 * filtered by membership or by a per-team read permission. Both methods read through the two
 * injected services and keep no state of their own.
 */
package org.zennoren.plugins.securityapp.common;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * The users and teams that security features offer for assignment.
 */
public class SecurityAppPermissionsService {
    private final UserService userService;
    private final TeamsService teamsService;

    @Inject
    public SecurityAppPermissionsService(UserService userService, TeamsService teamsService) {
        this.userService = userService;
        this.teamsService = teamsService;
    }

    /** The users holding the permission; every user when it is null. */
    public Stream<SimpleUserDto> streamVisibleUsers(String permission, User user) {
        // Every user is loaded at once. Each one is wrapped in a SearchUser so its own permissions
        // are checked, then reduced to its id, name and full name.
        return userService.loadAll().stream()
                .filter(candidate -> permission == null || new SearchUser(candidate).isPermitted(permission))
                .map(candidate -> new SimpleUserDto(candidate.getId(), candidate.getName(), candidate.getFullName()));
    }

    public Set<SimpleUserDto> getVisibleUsers(String permission, User user) {
        // Collecting into a Set merges records that are equal in id, username and full name.
        return streamVisibleUsers(permission, user).collect(Collectors.toSet());
    }

    /** The teams the user belongs to or holds "team:read:<id>" for. */
    public Set<TeamDTO> getVisibleTeams(User user) {
        final SearchUser searchUser = new SearchUser(user);
        // The try block closes the teams stream once the set is built.
        try (Stream<TeamDTO> teams = teamsService.streamAll()) {
            // Either test admits a team. For example, a user outside team "abc" who holds
            // "team:read:abc" still gets it.
            return teams.filter(team -> team.users().contains(user.getId()) || searchUser.isPermitted("team:read:" + team.id()))
                    .collect(Collectors.toSet());
        }
    }
}
