/*
 * Keeps locally stored synced teams in step with groups read from a remote source, and leaves
 * fetching those groups to subclasses. syncGroups fetches and filters the groups, creates or
 * renames one team per kept group through syncTeam, then deletes synced teams whose group is gone.
 * Each change is gathered into a TeamSyncResult, and any exception becomes a failure result
 * instead. syncGroupsForUser applies the same filter to one user's groups, removes the user from
 * stale synced teams, then adds the user to each kept group's team. Team lookups by group go
 * through the auth service ID held in authServiceBackendDTO.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.TeamSyncOperation;
import org.zennoren.plugins.security.teams.sync.TeamSyncResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply fetchRemoteGroups and may override isGroupIncluded or filterGroups to change
 * which groups are synced; the create, update, delete and membership flow is shared.
 */
public abstract class AbstractTeamSyncBackend implements TeamSyncBackend {
    private static final Logger log = LoggerFactory.getLogger(AbstractTeamSyncBackend.class);
    /**
     * Used both as the log message and as the message of every failure result built by
     * buildErrorResponse.
     */
    private static final String TEAM_SYNC_ERROR = "Couldn't sync teams";

    /**
     * Its id() is the auth service ID stored on created teams and passed to the synced team
     * lookups and deletions.
     */
    protected final AuthServiceBackendDTO authServiceBackendDTO;
    /**
     * Supplies the group selection rule (selectionType and selection) and the default roles given
     * to newly created teams.
     */
    protected final TeamSyncBackendDTO teamSyncBackendDto;
    protected final TeamsService teamsService;

    protected AbstractTeamSyncBackend(AuthServiceBackendDTO authServiceBackendDTO,
                                      TeamSyncBackendDTO teamSyncBackendDto,
                                      TeamsService teamsService) {
        this.authServiceBackendDTO = authServiceBackendDTO;
        this.teamSyncBackendDto = teamSyncBackendDto;
        this.teamsService = teamsService;

    }

    /**
     * Sync the team memberships of a single user with the given remote groups: the user is removed from
     * synced teams whose group is no longer present and added to the teams of the remaining groups.
     *
     * @param userDetails   the user to sync
     * @param groupsForUser the remote groups the user is a member of
     * @throws ProvisionException if provisioning a team fails
     */
    protected void syncGroupsForUser(UserDetails userDetails, Set<? extends RemoteGroup> groupsForUser) throws ProvisionException {
        // Filtering comes first, so removeUserFromTeams sees only the kept groups and also drops
        // the user from teams of excluded groups.
        final Set<RemoteGroup> filteredGroups = filterGroups(groupsForUser);
        // Removal runs before the adds and keeps membership in any synced team whose group ID is
        // among the kept groups.
        removeUserFromTeams(userDetails, filteredGroups);
        for (RemoteGroup group : filteredGroups) {
            // syncTeam creates a missing team or updates an existing one, and the callback adds
            // the user for either operation; addUserToTeam skips users who are already members.
            syncTeam(group, (op, team) -> addUserToTeam(userDetails, team));
        }
    }

    /**
     * Fetch all remote groups relevant for teams sync from the configured source
     *
     * @return the set of groups from the configured backend
     * @throws Exception if something fails while fetching remote groups
     */
    protected abstract Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception;

    /**
     * Check whether a groupId is included in the sync result
     *
     * @param groupId the group ID to check
     * @return true if the group should be synced, false otherwise
     */
    protected boolean isGroupIncluded(String groupId) {
        // Example: with selection {"a","b"}, INCLUDE keeps only "a" and "b", EXCLUDE drops them
        // and keeps "c", and any other selection type keeps every group.
        switch (teamSyncBackendDto.selectionType()) {
            case EXCLUDE:
                if (teamSyncBackendDto.selection().contains(groupId)) {
                    return false;
                }
                break;
            case INCLUDE:
                if (!teamSyncBackendDto.selection().contains(groupId)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Filter the groups the sync should result in creating Graylog Teams for.
     * <p>
     * By default, this keeps the groups accepted by {@link #isGroupIncluded(String)}.
     *
     * @param groups The set of remote groups to filter
     * @return A set of remote groups that should be synced
     */
    protected Set<RemoteGroup> filterGroups(Set<? extends RemoteGroup> groups) {
        // Collected into an immutable set, so groups that are equal to each other end up once in
        // the result.
        return groups.stream()
                .filter(group -> {
                    if (isGroupIncluded(group.id())) {
                        return true;
                    }
                    log.debug("Group <{}/{}> has been excluded from the sync", group.id(), group.name());
                    return false;
                })
                .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public TeamSyncResult syncGroups() {
        try {
            // A failure here or in any later step skips the rest and is caught below, so a partial
            // sync reports success=false without listing the teams it already changed.
            final Set<? extends RemoteGroup> allRemoteGroups = fetchRemoteGroups();
            log.debug("Found {} groups", allRemoteGroups.size());
            // The builders collect teams per operation while the callbacks run; they are turned
            // into sets only after every step has succeeded.
            final ImmutableSet.Builder<TeamDTO> createdTeams = ImmutableSet.builder();
            final ImmutableSet.Builder<TeamDTO> updatedTeams = ImmutableSet.builder();
            final ImmutableSet.Builder<TeamDTO> deletedTeams = ImmutableSet.builder();

            final Set<RemoteGroup> filteresRemoteGroups = filterGroups(allRemoteGroups);
            for (RemoteGroup group : filteresRemoteGroups) {
                // The callback sorts each team by the operation syncTeam reports; for UPDATE the
                // team is handed over before updateTeam replaces its name and description.
                syncTeam(group, (op, team) -> {
                    switch (op) {
                        case CREATE -> createdTeams.add(team);
                        case DELETE -> deletedTeams.add(team);
                        case UPDATE -> updatedTeams.add(team);
                        default -> {
                        }
                    }
                });
            }

            // Runs after every kept group has been synced and uses the filtered set, so teams of
            // groups that vanished remotely or are now excluded by the selection get deleted.
            removeTeams(filteresRemoteGroups, (op, team) -> {
                if (TeamSyncOperation.DELETE == op) {
                    deletedTeams.add(team);
                }
            });

            // The count in the message is the number of kept groups, not the number of changed
            // teams.
            return TeamSyncResult.builder()
                    .success(true)
                    .message("Synced " + filteresRemoteGroups.size() + " team(s)")
                    .createdTeams(createdTeams.build())
                    .updatedTeams(updatedTeams.build())
                    .deletedTeams(deletedTeams.build())
                    .build();
        } catch (UnsupportedOperationException e) {
            // UnsupportedOperationException is logged at debug level and other exceptions at error
            // level; both return the same failure result.
            log.debug(TEAM_SYNC_ERROR, e);
            return buildErrorResponse(e);
        } catch (Exception e) {
            log.error(TEAM_SYNC_ERROR, e);
            return buildErrorResponse(e);
        }
    }

    private static TeamSyncResult buildErrorResponse(final Exception e) {
        // Objects.toString turns a null exception message into the text "null", so errors holds
        // exactly one non-null entry.
        return TeamSyncResult.builder()
                .success(false)
                .message(TEAM_SYNC_ERROR)
                .errors(Collections.singleton(Objects.toString(e.getMessage())))
                .build();
    }

    /**
     * Looks the team up by auth service ID and group ID; a ProvisionException thrown by the
     * consumer propagates to the caller and stops its loop.
     */
    protected void syncTeam(RemoteGroup group, TeamProvisionConsumer<TeamSyncOperation, TeamDTO> teamConsumer) throws ProvisionException {
        log.debug("Synchronizing group: {}", group);
        final Optional<TeamDTO> optionalTeam = teamsService.findSyncedTeam(authServiceBackendDTO.id(), group.id());
        if (optionalTeam.isPresent()) {
            // The consumer sees the team as found, before its name and description are taken from
            // the group.
            teamConsumer.accept(TeamSyncOperation.UPDATE, optionalTeam.get());
            updateTeam(group, optionalTeam.get());
        } else {
            // createTeam saves the team first, so the consumer receives the stored team.
            teamConsumer.accept(TeamSyncOperation.CREATE, createTeam(group));
        }
    }

    private void removeTeams(Set<RemoteGroup> groups, TeamProvisionConsumer<TeamSyncOperation, TeamDTO> teamConsumer) throws ProvisionException {
        final ImmutableSet<String> selectedGroups = groups.stream().map(RemoteGroup::id).collect(ImmutableSet.toImmutableSet());
        final ImmutableSet<String> syncedGroups = teamsService.findSyncedAuthServiceUids(authServiceBackendDTO.id());

        // Example: synced {"g1","g2","g3"} and selected {"g1","g3"} give {"g2"}; immutableCopy
        // detaches the result from the live view over both sets.
        final ImmutableSet<String> teamsToDelete = Sets.difference(syncedGroups, selectedGroups).immutableCopy();
        // An empty difference skips both the lookup and the delete call.
        if (!teamsToDelete.isEmpty()) {
            for (TeamDTO team : teamsService.findSyncedTeamsByAuthServiceUid(authServiceBackendDTO.id(), teamsToDelete)) {
                // Teams are reported before the delete, while they can still be loaded.
                teamConsumer.accept(TeamSyncOperation.DELETE, team);
            }
            log.debug("Deleting teams for groups: {}", teamsToDelete);
            teamsService.deleteSyncedTeamsByAuthServiceUid(authServiceBackendDTO.id(), teamsToDelete);
        }
    }

    private void updateTeam(RemoteGroup group, TeamDTO team) {
        log.debug("Update team {}: {}/{} -> {}/{}", team.id(), team.name(), team.description(), group.name(), group.description());
        teamsService.updateTeamNameAndDescription(team, group.name(), group.description());
    }

    private TeamDTO createTeam(RemoteGroup group) {
        // New teams are SYNCED, carry the auth service ID and the group ID as authServiceUid (the
        // key later lookups and deletions match on), start with the backend's default roles, and
        // have no users.
        final TeamDTO newTeam = TeamDTO.builder()
                .type(TeamDTO.Type.SYNCED)
                .authServiceId(authServiceBackendDTO.id())
                .authServiceUid(group.id())
                .name(group.name())
                .description(group.description())
                .roles(teamSyncBackendDto.defaultRoles())
                .users(Collections.emptySet())
                .build();

        // The saved team is returned rather than newTeam, so callers get what the store returned.
        final TeamDTO team = teamsService.save(newTeam);
        log.debug("Created team: {}", team);
        return team;
    }

    protected void removeUserFromTeams(UserDetails userDetails, Set<RemoteGroup> groups) {
        final String userId = getUserId(userDetails);
        final Set<String> groupIds = groups.stream().map(RemoteGroup::id).collect(Collectors.toSet());

        // Only SYNCED teams that carry an authServiceUid are considered; local teams and synced
        // teams without one are left untouched.
        teamsService.getForUser(userId).forEach(team -> {
            if (!TeamDTO.Type.SYNCED.equals(team.type()) || team.authServiceUid().isEmpty()) {
                return;
            }
            // Example: with groups {"g1"} and memberships in synced teams with uids "g1" and "g2",
            // the user is removed only from the "g2" team.
            if (!groupIds.contains(team.authServiceUid().get())) {
                log.debug("Removing <{}/{}> from team <{}/{}>", userId, userDetails.username(), team.id(), team.name());
                teamsService.removeMember(team, userId);
            }
        });
    }

    protected String getUserId(UserDetails userDetails) {
        // Every membership change needs the stored user ID, so a missing one throws
        // IllegalStateException and ends the sync for this user.
        return userDetails.databaseId()
                .orElseThrow(() -> new IllegalStateException("User details missing the user ID - this must not happen! (" + userDetails + ")"));
    }

    protected void addUserToTeam(UserDetails userDetails, TeamDTO team) throws ProvisionException {
        final String teamId = team.id();
        final String teamName = team.name();
        final String userId = getUserId(userDetails);

        // Membership is checked first so that running a sync again does not add the user twice.
        if (!teamsService.isMember(teamId, userId)) {
            log.debug("Adding user <{}/{}> to team: {}/{}", userId, userDetails.username(), teamId, teamName);
            final TeamDTO updatedTeam = teamsService.addMember(team, userId);
            log.debug("Updated team: {}", updatedTeam);
        } else {
            log.debug("User already member of team {}/{}", teamId, teamName);
        }
    }

    @Override
    public TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newBackend) {
        // Hands the new configuration back unchanged; subclasses can override this to adjust it.
        return newBackend;
    }

    /**
     * Like a BiConsumer but allowed to throw ProvisionException, which the lambda in
     * syncGroupsForUser needs because addUserToTeam declares it.
     */
    protected interface TeamProvisionConsumer<Operation, Type> {
        void accept(Operation operation, Type team) throws ProvisionException;
    }

}
