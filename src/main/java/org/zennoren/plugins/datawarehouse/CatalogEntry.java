/*
 * MongoJack and Jackson map the entry to a document. Each component is stored under its FIELD_
 * constant's key, and the id is kept as a database ObjectId. The Iceberg table identifier is
 * stored as a string through the two nested converters. The compact constructors of the entry and
 * of each retrieval replace a null list with an empty one and otherwise copy it, so every instance
 * holds an unmodifiable list.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.util.StdConverter;

import jakarta.annotation.Nullable;

import java.util.List;

import org.apache.iceberg.catalog.TableIdentifier;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The catalog's entry for one stream's archive under one archiving configuration: the stream's
 * last known title, the Iceberg table holding its messages with the backend it lives on, the
 * table's statistics, and the retrievals restored from it.
 */
public record CatalogEntry(@Id @ObjectId @Nullable @JsonProperty(FIELD_ID) String id,
                           @JsonProperty(FIELD_ARCHIVE_CONFIG_ID) String archiveConfigId,
                           @JsonProperty(FIELD_STREAM_ID) String streamId,
                           @Nullable @JsonProperty(FIELD_LAST_KNOWN_STREAM_TITLE) String lastKnownStreamTitle,
                           @Nullable @JsonProperty(FIELD_ICEBERG_TABLE_IDENTIFIER)
                           @JsonSerialize(converter = TableIdentifierToString.class)
                           @JsonDeserialize(converter = TableIdentifierFromString.class)
                           TableIdentifier icebergTableIdentifier,
                           @Nullable @JsonProperty(FIELD_BACKEND_ID) String backendId,
                           @Nullable @JsonProperty(FIELD_RECORD_COUNT) Long recordCount,
                           @Nullable @JsonProperty(FIELD_MIN_TIMESTAMP) DateTime minTimestamp,
                           @Nullable @JsonProperty(FIELD_MAX_TIMESTAMP) DateTime maxTimestamp,
                           @JsonProperty(FIELD_RESTORE_HISTORY) List<RestoreOperation> restoreHistory) {
    /**
     * Each constant is the stored key of the component annotated with it; renaming one changes
     * where the value is written, and documents written under the old key would no longer fill
     * that component.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_ARCHIVE_CONFIG_ID = "archive_config_id";
    public static final String FIELD_STREAM_ID = "stream_id";
    public static final String FIELD_LAST_KNOWN_STREAM_TITLE = "last_known_stream_title";
    public static final String FIELD_ICEBERG_TABLE_IDENTIFIER = "iceberg_table_identifier";
    public static final String FIELD_BACKEND_ID = "backend_id";
    public static final String FIELD_RECORD_COUNT = "record_count";
    public static final String FIELD_MIN_TIMESTAMP = "min_timestamp";
    public static final String FIELD_MAX_TIMESTAMP = "max_timestamp";
    public static final String FIELD_RESTORE_HISTORY = "restore_history";

    public CatalogEntry {
        // A null history, such as from a document without the field, becomes empty; List.copyOf
        // gives an unmodifiable copy and throws NullPointerException if any element is null.
        restoreHistory = restoreHistory == null ? List.of() : List.copyOf(restoreHistory);
    }

    /**
     * One retrieval of archived messages into the search indices.
     */
    public record RestoreOperation(@JsonProperty("id") String id,
                                   @JsonProperty("restore_indices") List<RestoreIndex> restoreIndices) {
        public RestoreOperation {
            // Same rule as the entry's history: null becomes an empty list, anything else an
            // unmodifiable copy.
            restoreIndices = restoreIndices == null ? List.of() : List.copyOf(restoreIndices);
        }
    }

    /**
     * An index that a retrieval wrote the restored messages to.
     */
    public record RestoreIndex(@JsonProperty("index_name") String indexName) {
    }

    /**
     * Writes the identifier's string form, namespace levels and table name joined by dots, e.g.
     * table "abc" in namespace "ns" becomes "ns.abc".
     */
    public static class TableIdentifierToString extends StdConverter<TableIdentifier, String> {
        @Override
        public String convert(TableIdentifier value) {
            return value.toString();
        }
    }

    /**
     * TableIdentifier.parse splits on dots, taking the last part as the table name and the rest as
     * namespace levels, so "ns.abc" reads back as it was written; this round trip holds only while
     * no level or name itself contains a dot.
     */
    public static class TableIdentifierFromString extends StdConverter<String, TableIdentifier> {
        @Override
        public TableIdentifier convert(String value) {
            return TableIdentifier.parse(value);
        }
    }
}
