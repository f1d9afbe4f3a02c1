package org.zennoren.plugins.archive.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The archives of one backend to restore, by archive id.
 */
public record ArchiveRestoreBulkRequest(@JsonProperty("backend_id") String backendId,
                                        @JsonProperty("archive_ids") List<String> archiveIds) {
}
