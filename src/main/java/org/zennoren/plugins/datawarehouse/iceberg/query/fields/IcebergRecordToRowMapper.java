package org.zennoren.plugins.datawarehouse.iceberg.query.fields;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import org.apache.iceberg.data.Record;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;

/**
 * Turns an Iceberg record of a data lake table into a row of message fields. The table's record
 * layout comes with the Iceberg data path, which is not in this build.
 */
@Singleton
public class IcebergRecordToRowMapper {
    @Inject
    public IcebergRecordToRowMapper() {
    }

    /**
     * @param extractAllFields whether every field of the record goes into the row
     * @param selectedFields   the fields to take when not all of them are
     */
    public DataLakeRow map(final Record record, final boolean extractAllFields, final List<String> selectedFields) {
        throw new UnsupportedOperationException("Mapping data lake records to rows is not in this build");
    }
}
