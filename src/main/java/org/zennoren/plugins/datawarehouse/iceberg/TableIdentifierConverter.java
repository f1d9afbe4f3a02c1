/*
 * Converts between lists of Iceberg table identifiers and lists of their dotted string form for
 * Jackson, mapping each element on its own and keeping the order.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.List;

import org.apache.iceberg.catalog.TableIdentifier;

/**
 * Jackson converters between Iceberg table identifiers and their dotted string form
 * ("namespace.table").
 */
public final class TableIdentifierConverter {
    private TableIdentifierConverter() {
    }

    public static class ToListOfStrings extends StdConverter<List<TableIdentifier>, List<String>> {
        @Override
        public List<String> convert(List<TableIdentifier> tableIdentifiers) {
            return tableIdentifiers.stream().map(TableIdentifier::toString).toList();
        }
    }

    public static class FromListOfStrings extends StdConverter<List<String>, List<TableIdentifier>> {
        @Override
        public List<TableIdentifier> convert(List<String> tableIdentifiers) {
            // TableIdentifier.parse splits on dots, so the last part becomes the table name and
            // the rest the namespace, e.g. "a.b.t" gives namespace a.b and table t.
            return tableIdentifiers.stream().map(TableIdentifier::parse).toList();
        }
    }
}
