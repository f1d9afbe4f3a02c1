/*
 * Reduces a catalog entry to three values (its id, its stream id and its last known title) for the
 * REST stream list. It also holds that list's metadata: the title is searchable, the stream id is
 * filterable, and the default sort is by title, ascending. The attribute ids are catalog field
 * names, so filters and sorts apply directly to the stored entries.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.zennoren.plugins.datawarehouse.CatalogEntry;

/**
 * A stream that has a Data Lake catalog entry, as the stream list of the REST API shows it.
 */
public record DataLakeStream(@JsonProperty("id") String id,
                             @JsonProperty("stream_id") String streamId,
                             @Nullable @JsonProperty("last_known_stream_title") String lastKnownStreamTitle) {

    public static final List<EntityAttribute> ENTITY_ATTRIBUTES = List.of(
            EntityAttribute.builder().id(CatalogEntry.FIELD_LAST_KNOWN_STREAM_TITLE).title("Stream").searchable(true).build(),
            EntityAttribute.builder().id(CatalogEntry.FIELD_STREAM_ID).title("Stream ID").filterable(true).build());

    public static final EntityDefaults ENTITY_DEFAULTS = EntityDefaults.builder()
            .sort(Sorting.create(CatalogEntry.FIELD_LAST_KNOWN_STREAM_TITLE, Sorting.Direction.ASC))
            .build();

    /**
     * Unlike the archive view, this keeps no table, statistics or restore history from the entry.
     */
    public static DataLakeStream fromCatalogEntry(CatalogEntry entry) {
        return new DataLakeStream(entry.id(), entry.streamId(), entry.lastKnownStreamTitle());
    }
}
