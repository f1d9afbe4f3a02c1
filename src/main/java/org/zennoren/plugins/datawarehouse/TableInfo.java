package org.zennoren.plugins.datawarehouse;

import jakarta.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.archive.TableStatistics;

/**
 * One table of the Iceberg catalog, with the metadata of its namespace and, if the table has a
 * snapshot, its statistics. The table name is the id of the stream whose messages it holds.
 */
public record TableInfo(TableIdentifier tableIdentifier,
                        NamespaceMetadata namespaceMetadata,
                        @Nullable TableStatistics tableStatistics) {

    /**
     * The metadata of a table's namespace; a namespace belongs to one backend.
     */
    public record NamespaceMetadata(@Nullable String backendId) {
    }
}
