package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The release notes of one bundle version, pack by pack.
 */
public record HubReleaseNotes(@JsonProperty("version") String version,
                              @JsonProperty("packs") List<PackReleaseNotes> packs) {
    public HubReleaseNotes {
        packs = packs == null ? List.of() : List.copyOf(packs);
    }

    /** One pack's release notes in that version. */
    public record PackReleaseNotes(@JsonProperty("pack_id") String packId,
                                   @JsonProperty("title") String title,
                                   @JsonProperty("version") String version,
                                   @JsonProperty("release_notes") String releaseNotes) {
    }
}
