/*
 * Copies a catalog entry, field by field, into a plain JSON record for the REST API, and holds the
 * metadata that a paged archive list needs: which catalog fields can be searched or filtered, and
 * the default sort. The Iceberg table identifier is turned into its string form, so the response
 * carries only plain values. Nullable fields are passed on as null when the entry has no value for
 * them, while restore_history is passed on exactly as the entry returns it.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.joda.time.DateTime;
import org.zennoren.plugins.datawarehouse.CatalogEntry;

/**
 * A stream's Data Lake archive as the REST API shows it: the catalog entry with its table, the
 * table's statistics and the retrievals restored from it.
 */
public record DataLakeArchive(@JsonProperty("id") String id,
                              @JsonProperty("archive_config_id") String archiveConfigId,
                              @JsonProperty("stream_id") String streamId,
                              @Nullable @JsonProperty("last_known_stream_title") String lastKnownStreamTitle,
                              @Nullable @JsonProperty("iceberg_table_identifier") String icebergTableIdentifier,
                              @Nullable @JsonProperty("backend_id") String backendId,
                              @Nullable @JsonProperty("record_count") Long recordCount,
                              @Nullable @JsonProperty("min_timestamp") DateTime minTimestamp,
                              @Nullable @JsonProperty("max_timestamp") DateTime maxTimestamp,
                              @JsonProperty("restore_history") List<CatalogEntry.RestoreOperation> restoreHistory) {

    /**
     * The attributes a list of archives can be sorted, searched and filtered by; their ids are
     * the catalog's field names.
     */
    public static final List<EntityAttribute> ENTITY_ATTRIBUTES = List.of(
            EntityAttribute.builder().id(CatalogEntry.FIELD_LAST_KNOWN_STREAM_TITLE).title("Stream").searchable(true).build(),
            EntityAttribute.builder().id(CatalogEntry.FIELD_STREAM_ID).title("Stream ID").filterable(true).build(),
            EntityAttribute.builder().id(CatalogEntry.FIELD_BACKEND_ID).title("Backend ID").filterable(true).build(),
            EntityAttribute.builder().id(CatalogEntry.FIELD_RECORD_COUNT).title("Message count").build(),
            EntityAttribute.builder().id(CatalogEntry.FIELD_MIN_TIMESTAMP).title("Oldest message").build(),
            EntityAttribute.builder().id(CatalogEntry.FIELD_MAX_TIMESTAMP).title("Newest message").build());

    /**
     * Archive lists are sorted by last known stream title, ascending, by default. That title is
     * also the only searchable attribute, while the stream id and backend id are the filterable
     * ones.
     */
    public static final EntityDefaults ENTITY_DEFAULTS = EntityDefaults.builder()
            .sort(Sorting.create(CatalogEntry.FIELD_LAST_KNOWN_STREAM_TITLE, Sorting.Direction.ASC))
            .build();

    /**
     * Every value is taken from the entry as it is. The one exception is the table identifier,
     * which becomes a string, or stays null when the entry has none.
     */
    public static DataLakeArchive fromCatalogEntry(CatalogEntry entry) {
        // The null check before toString is needed because calling toString on a missing
        // identifier would throw a NullPointerException and fail the whole response.
        return new DataLakeArchive(
                entry.id(),
                entry.archiveConfigId(),
                entry.streamId(),
                entry.lastKnownStreamTitle(),
                entry.icebergTableIdentifier() == null ? null : entry.icebergTableIdentifier().toString(),
                entry.backendId(),
                entry.recordCount(),
                entry.minTimestamp(),
                entry.maxTimestamp(),
                entry.restoreHistory());
    }
}
