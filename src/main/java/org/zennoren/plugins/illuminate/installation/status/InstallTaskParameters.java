/*
 * Carries what an install task was asked to do, from the caller through to the task's work. The
 * builder lets callers set only the fields their kind of work needs. Every unset field keeps its
 * default when build creates the record.
 */
package org.zennoren.plugins.illuminate.installation.status;

import java.util.Set;

/**
 * What an install task was asked to do: the bundle version, the processing and spotlight pack ids, and which kind of
 * work it involves.
 */
public record InstallTaskParameters(String authorizationToken,
                                    String version,
                                    Set<String> packs,
                                    Set<String> spotlightPacks,
                                    boolean pauseProcessing,
                                    boolean activateBundle,
                                    boolean installIndices,
                                    boolean installSpotlights,
                                    boolean disablePacks) {
    /**
     * Each call returns a fresh builder, so separate requests never share state.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return the same builder so calls can be chained, and each setter overwrites the
     * value of any earlier call to it.
     */
    public static class Builder {
        private String authorizationToken;
        private String version;
        /**
         * Both pack sets default to empty rather than null, so InstallTask.packTitles can call
         * contains on them when a caller sets neither.
         */
        private Set<String> packs = Set.of();
        private Set<String> spotlightPacks = Set.of();
        /**
         * All five flags default to false, so only the steps a caller switches on are requested;
         * the token and version default to null.
         */
        private boolean pauseProcessing;
        private boolean activateBundle;
        private boolean installIndices;
        private boolean installSpotlights;
        private boolean disablePacks;

        public Builder authorizationToken(String authorizationToken) {
            this.authorizationToken = authorizationToken;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder packs(Set<String> packs) {
            this.packs = packs;
            return this;
        }

        public Builder spotlightPacks(Set<String> spotlightPacks) {
            this.spotlightPacks = spotlightPacks;
            return this;
        }

        public Builder pauseProcessing(boolean pauseProcessing) {
            this.pauseProcessing = pauseProcessing;
            return this;
        }

        public Builder activateBundle(boolean activateBundle) {
            this.activateBundle = activateBundle;
            return this;
        }

        public Builder installIndices(boolean installIndices) {
            this.installIndices = installIndices;
            return this;
        }

        public Builder installSpotlights(boolean installSpotlights) {
            this.installSpotlights = installSpotlights;
            return this;
        }

        public Builder disablePacks(boolean disablePacks) {
            this.disablePacks = disablePacks;
            return this;
        }

        public InstallTaskParameters build() {
            // Arguments go in the record's component order, and any field left unset takes the
            // default declared above.
            return new InstallTaskParameters(authorizationToken, version, packs, spotlightPacks, pauseProcessing,
                    activateBundle, installIndices, installSpotlights, disablePacks);
        }
    }
}
