package org.zennoren.plugins.datawarehouse.iceberg;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.types.Types;

/**
 * Hands the Iceberg writer the tables it writes stream data to: one table per stream, named by
 * the stream id, in the {@link #NAMESPACE} of the backend's catalog (the catalog gives the
 * namespace the backend id as its {@value IcebergCatalog#NAMESPACE_PROPERTY_BACKEND_ID}
 * property). A stream's table is made on its first write.
 * <p>
 * The columns: {@value #ID} and {@value #TIMESTAMP}, the filterable fields of
 * {@code FilterTypeInfo.ALL_FILTERS} (lists of strings for the multi-valued ones), and
 * {@value #FIELDS}, the other message fields as one JSON object. The table is not partitioned.
 */
@Singleton
public class IcebergTableProvider {
    public static final Namespace NAMESPACE = Namespace.of("data_lake", "streams");

    public static final String ID = "id";
    public static final String TIMESTAMP = "timestamp";
    public static final String SOURCE = "source";
    public static final String SOURCE_INPUT = "gl2_source_input";
    public static final String SOURCE_NODE = "gl2_source_node";
    public static final String STREAMS = "streams";
    public static final String ASSOCIATED_ASSETS = "associated_assets";
    /**
     * Every other message field, as one JSON object.
     */
    public static final String FIELDS = "fields";

    public static final Schema SCHEMA = new Schema(
            Types.NestedField.required(1, ID, Types.StringType.get()),
            Types.NestedField.required(2, TIMESTAMP, Types.TimestampType.withZone()),
            Types.NestedField.optional(3, SOURCE, Types.StringType.get()),
            Types.NestedField.optional(4, SOURCE_INPUT, Types.StringType.get()),
            Types.NestedField.optional(5, SOURCE_NODE, Types.StringType.get()),
            Types.NestedField.optional(6, STREAMS, Types.ListType.ofRequired(8, Types.StringType.get())),
            Types.NestedField.optional(7, ASSOCIATED_ASSETS, Types.ListType.ofRequired(9, Types.StringType.get())),
            Types.NestedField.optional(10, FIELDS, Types.StringType.get()));

    @Inject
    public IcebergTableProvider() {
    }

    public static TableIdentifier tableIdentifier(String streamId) {
        return TableIdentifier.of(NAMESPACE, streamId);
    }

    /**
     * The stream's table in the catalog, made with its namespace if it does not exist yet. A table
     * that another writer made at the same time is loaded.
     */
    public Table getOrCreate(IcebergCatalog catalog, String streamId) {
        final TableIdentifier identifier = tableIdentifier(streamId);
        try {
            return catalog.loadTable(identifier);
        } catch (NoSuchTableException e) {
            // made below
        }
        if (!catalog.namespaceExists(NAMESPACE)) {
            try {
                catalog.createNamespace(NAMESPACE, Map.of());
            } catch (AlreadyExistsException e) {
                // made by another writer meanwhile
            }
        }
        try {
            return catalog.createTable(identifier, SCHEMA, PartitionSpec.unpartitioned());
        } catch (AlreadyExistsException e) {
            return catalog.loadTable(identifier);
        }
    }
}
