package org.zennoren.plugins.illuminate.installation.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The state of the latest (or running) Illuminate installation: its bundle version, the titles of the packs it
 * installs, each step reached, and the failure text if it failed.
 */
public record IlluminateInstallationStatus(@JsonProperty("install_in_progress") boolean installInProgress,
                                           @JsonProperty("illuminate_version") String illuminateVersion,
                                           @JsonProperty("pack_titles") Set<String> packTitles,
                                           @JsonProperty("steps") List<ProgressStep> steps,
                                           @JsonProperty("failed") boolean failed,
                                           @JsonProperty("error_message") String errorMessage,
                                           @JsonProperty("started_at") DateTime startedAt,
                                           @JsonProperty("finished_at") DateTime finishedAt) {

    /** No installation has run since the server started. */
    public static IlluminateInstallationStatus none() {
        return new IlluminateInstallationStatus(false, null, Set.of(), List.of(), false, null, null, null);
    }

    /**
     * One step of an installation and how far it got.
     */
    public record ProgressStep(@JsonProperty("step") Step step,
                               @JsonProperty("state") State state) {
        public enum Step {
            ACTIVATE_BUNDLE,
            INSTALL_INDICES,
            ROTATING_INDICES,
            INSTALL_SPOTLIGHTS
        }

        public enum State {
            STARTED,
            COMPLETED_SUCCESS,
            FAILED
        }
    }
}
