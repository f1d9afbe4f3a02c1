package org.zennoren.plugins.datawarehouse.output;

/**
 * Writes messages routed to the data lake into the data lake journal. Writing them comes with the
 * Iceberg data path, which is not in this build.
 */
public class DataLakeJournalWriter {
}
