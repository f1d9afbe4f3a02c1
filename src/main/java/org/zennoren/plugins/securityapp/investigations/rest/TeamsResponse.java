/*
 * Wraps the assignable teams in a JSON object under teams, built through create.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.plugins.security.teams.TeamDTO;

/**
 * The teams that may be assigned.
 */
public record TeamsResponse(@JsonProperty("teams") Set<TeamDTO> teams) {
    public static TeamsResponse create(Set<TeamDTO> teams) {
        return new TeamsResponse(teams);
    }
}
