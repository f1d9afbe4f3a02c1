/*
 * Collects a team sync's outcome for JSON output through a Builder. The Builder starts every team
 * set and the error set empty, success false and message null, so a caller sets only the parts it
 * has, e.g. builder().success(true).createdTeams(created).build() reports empty updated and
 * deleted sets.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.plugins.security.teams.TeamDTO;

/**
 * The outcome of a team sync: the teams it made, changed and removed, or its errors.
 */
public record TeamSyncResult(@JsonProperty("success") boolean success,
                             @JsonProperty("message") String message,
                             @JsonProperty("created_teams") Set<TeamDTO> createdTeams,
                             @JsonProperty("updated_teams") Set<TeamDTO> updatedTeams,
                             @JsonProperty("deleted_teams") Set<TeamDTO> deletedTeams,
                             @JsonProperty("errors") Set<String> errors) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean success;
        private String message;
        /**
         * These empty defaults are replaced by whatever the setters get, null included, as the
         * setters do not check their argument.
         */
        private Set<TeamDTO> createdTeams = Set.of();
        private Set<TeamDTO> updatedTeams = Set.of();
        private Set<TeamDTO> deletedTeams = Set.of();
        private Set<String> errors = Set.of();

        public Builder success(boolean success) {
            this.success = success;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder createdTeams(Set<TeamDTO> createdTeams) {
            this.createdTeams = createdTeams;
            return this;
        }

        public Builder updatedTeams(Set<TeamDTO> updatedTeams) {
            this.updatedTeams = updatedTeams;
            return this;
        }

        public Builder deletedTeams(Set<TeamDTO> deletedTeams) {
            this.deletedTeams = deletedTeams;
            return this;
        }

        public Builder errors(Set<String> errors) {
            this.errors = errors;
            return this;
        }

        /**
         * Copies the fields in record order; a Builder can be built more than once and gives equal
         * results while unchanged.
         */
        public TeamSyncResult build() {
            return new TeamSyncResult(success, message, createdTeams, updatedTeams, deletedTeams, errors);
        }
    }
}
